/*
 * Line command naming the key of one line.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

class RemoveLine(val key: String): LineAction()
