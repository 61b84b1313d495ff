/*
 * Declares an empty public object that holds no state.
 */
package com.dorbetix.dorbetix.workflows.ride

object NoShow
