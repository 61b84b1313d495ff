/*
 * Uploads a local file to a given URL with an HTTP PUT, and deletes the file once the server
 * accepts it. The OkHttp client is built once in init, with 30-second timeouts and any
 * instrumentation interceptor the config supplies.
 */
package com.dorbetix.model.services.aws

import android.content.Context

import com.dorbetix.model.services.dorbetix.clients.RNServiceConfig

import io.reactivex.Completable

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class SLImageService(config: RNServiceConfig, context: Context) : ImageService {

    private val client: OkHttpClient

    init {
        this.client = OkHttpClient.Builder().apply {
            readTimeout(30, TimeUnit.SECONDS)
            connectTimeout(30, TimeUnit.SECONDS)
            // When the config returns null, no interceptor is added and the client works without
            // instrumentation.
            config.instrumentationInterceptor(context)?.let(::addInterceptor)
        }.build()
    }


    override fun loadImage(path: String, url: String): Completable = Completable.create { emitter ->

        val file = File(path)
        val body = RequestBody.create(MediaType.parse("application/octet-stream"), file)

        val request = Request.Builder()
                .url(url)
                .put(body)
                .addHeader("Content-Type", "application/octet-stream")
                .build()

        // execute() blocks the subscribing thread, and use closes the response on both branches.
        // An IOException thrown here escapes create, and RxJava delivers it as an error.
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                // The file is removed only on a 2xx response. On any other status it is kept.
                file.delete()
                emitter.onComplete()
            } else {
                emitter.onError(Exception("could not send image file"))
            }
        }

    }

}
