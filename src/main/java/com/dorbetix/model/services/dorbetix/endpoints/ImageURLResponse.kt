/*
 * Carries one pre-signed S3 URL string for an image.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class ImageURLResponse(val s3PreSignedUrl: String)
