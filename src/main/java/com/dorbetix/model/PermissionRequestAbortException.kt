/*
 * An unchecked exception with no message or fields of its own.
 */
package com.dorbetix.model

class PermissionRequestAbortException : RuntimeException()
