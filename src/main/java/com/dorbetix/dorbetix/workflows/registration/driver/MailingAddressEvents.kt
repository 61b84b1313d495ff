package com.dorbetix.dorbetix.workflows.registration.driver

/**
 * @description An interface for all events that occur on the Mailing Address Screen.
 */
interface MailingAddressEvents {
}
