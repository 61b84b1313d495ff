/*
 * Declares an events interface that has no methods to implement.
 */
package com.dorbetix.dorbetix.workflows.registration

interface PromoCodeEvents
