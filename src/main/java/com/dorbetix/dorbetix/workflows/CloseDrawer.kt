/*
 * Field-less singleton GlobalEvent; all emitters reuse the same object.
 */
package com.dorbetix.dorbetix.workflows

object CloseDrawer: GlobalEvent()
