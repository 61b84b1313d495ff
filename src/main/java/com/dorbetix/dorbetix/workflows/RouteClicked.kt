/*
 * Singleton GlobalEvent without fields; matched by type or ==.
 */
package com.dorbetix.dorbetix.workflows

object RouteClicked: GlobalEvent()
