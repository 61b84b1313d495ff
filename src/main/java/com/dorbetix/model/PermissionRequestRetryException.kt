/*
 * An unchecked exception type that carries no message or extra state.
 */
package com.dorbetix.model

class PermissionRequestRetryException : RuntimeException()
