/*
 * Field-less singleton GlobalEvent; receivers match it with is or ==.
 */
package com.dorbetix.dorbetix.workflows

object ShowNavigation: GlobalEvent()
