package com.dorbetix.model.services.dorbetix.endpoints

/**
 * API endpoints for ride estimates; the client hands it out, but nothing calls it yet.
 */
interface RideEstimateService
