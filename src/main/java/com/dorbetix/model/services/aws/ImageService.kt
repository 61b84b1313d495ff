/*
 * Abstracts sending the file at a local path to a URL, with the result reported as a Completable.
 */
package com.dorbetix.model.services.aws

import io.reactivex.Completable

interface ImageService {
    fun loadImage(path: String, url : String): Completable

}
