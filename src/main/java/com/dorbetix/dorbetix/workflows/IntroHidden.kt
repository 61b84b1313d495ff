/*
 * Field-less singleton GlobalEvent; identity and type checks both match it.
 */
package com.dorbetix.dorbetix.workflows

object IntroHidden: GlobalEvent()
