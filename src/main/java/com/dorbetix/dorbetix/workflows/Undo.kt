/*
 * Singleton that does not extend GlobalEvent, so it cannot pass through globalEvents().
 */
package com.dorbetix.dorbetix.workflows

object Undo
