package com.dorbetix.dorbetix.workflows.main.newmap

/**
 * A ServiceAreaBase subclass that forwards optional footer text and an enabled flag (default
 * true).
 */
class InsideArea(override val footerText: String?, override val enabled: Boolean = true): ServiceAreaBase(footerText, enabled)
