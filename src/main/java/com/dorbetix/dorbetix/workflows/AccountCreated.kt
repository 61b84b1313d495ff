/*
 * Payload-free singleton GlobalEvent; every sender shares one instance, matched by identity.
 */
package com.dorbetix.dorbetix.workflows

object AccountCreated: GlobalEvent()
