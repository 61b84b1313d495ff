/*
 * Marker interface for terms-screen events; it declares no methods.
 */
package com.dorbetix.dorbetix.workflows.profile

interface TermsEvents
