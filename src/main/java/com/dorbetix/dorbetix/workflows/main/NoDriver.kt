/*
 * Value emitted on RidePresenter.errorMessage when the trip comes back as Trip.None.
 */
package com.dorbetix.dorbetix.workflows.main

object NoDriver
