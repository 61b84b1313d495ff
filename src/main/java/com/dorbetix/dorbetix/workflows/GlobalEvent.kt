package com.dorbetix.dorbetix.workflows

/**
 * this represents an event that could happen anywhere, to any of the workflows on the stack
 */
sealed class GlobalEvent
