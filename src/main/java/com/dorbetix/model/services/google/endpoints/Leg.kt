/*
 * A route leg whose distance and duration stay nullable when the response omits them.
 */
package com.dorbetix.model.services.google.endpoints

data class Leg(var distance: Distance?, var duration: Duration?)
