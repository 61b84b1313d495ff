package com.dorbetix.model.services.dorbetix.clients

import com.dorbetix.model.services.dorbetix.endpoints.APIStatusService

/**
 * Clients of services outside the RN backend.
 */
interface ExternalServiceClient {
    fun apiStatusService(): APIStatusService
}
