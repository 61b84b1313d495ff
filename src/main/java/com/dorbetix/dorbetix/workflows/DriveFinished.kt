/*
 * Singleton GlobalEvent carrying no data; one shared instance, compared by identity.
 */
package com.dorbetix.dorbetix.workflows

    object DriveFinished: GlobalEvent()
