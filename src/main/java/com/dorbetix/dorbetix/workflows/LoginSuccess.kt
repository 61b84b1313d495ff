/*
 * Singleton GlobalEvent with no fields; compared by identity or type.
 */
package com.dorbetix.dorbetix.workflows

object LoginSuccess: GlobalEvent()
