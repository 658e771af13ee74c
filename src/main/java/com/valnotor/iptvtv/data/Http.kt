package com.valnotor.iptvtv.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The app's HTTP client (okhttp, names resolved through [DohDns]). Every call runs on
 * Dispatchers.IO and never throws: a failure or a non-2xx answer gives null / false.
 */
object Http {
    /** Read timeout above the 20 s long-poll of the player keys. */
    val client: OkHttpClient = OkHttpClient.Builder()
        .dns(DohDns)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** For whole-catalog downloads read as a stream. */
    val streamClient: OkHttpClient = client.newBuilder().readTimeout(120, TimeUnit.SECONDS).build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private suspend fun call(build: Request.Builder.() -> Unit): String? = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().apply(build).build()).execute().use { r ->
                if (r.isSuccessful) r.body?.string().orEmpty() else null
            }
        }.getOrNull()
    }

    suspend fun getString(url: String): String? = call { url(url) }

    suspend fun postJsonForString(url: String, body: String): String? = call { url(url).post(body.toRequestBody(JSON)) }

    suspend fun postJson(url: String, body: String): Boolean = postJsonForString(url, body) != null

    suspend fun putJson(url: String, body: String): Boolean = call { url(url).put(body.toRequestBody(JSON)) } != null

    suspend fun delete(url: String): Boolean = call { url(url).delete() } != null
}
