/*
 * Pairs an image's path with its URL.
 */
package com.dorbetix.model.business

data class ImageData(val path: String, val url: String)
