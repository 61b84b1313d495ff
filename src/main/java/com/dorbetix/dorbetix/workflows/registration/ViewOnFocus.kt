/*
 * Holds one flag per form field to say which field should take focus; all flags default to false.
 */
package com.dorbetix.dorbetix.workflows.registration

data class ViewOnFocus (val focusEmail: Boolean = false,
                        val focusReentry: Boolean = false,
                        val focusPwd: Boolean = false,
                        val focusPhone: Boolean = false)
