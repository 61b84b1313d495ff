/*
 * GlobalEvent carrying a tag string. It is a plain class, so two instances with equal tags are not
 * ==.
 */
package com.dorbetix.dorbetix.workflows

class HideBanner(val tag: String): GlobalEvent()
