/*
 * Connects the extractor library's Downloader to OkHttp. execute turns a library Request into an
 * OkHttp request with a fixed browser User-Agent plus the request's own headers, runs it
 * synchronously and wraps the status, message, headers, body text and final URL in a library
 * Response. A 429 status becomes a ReCaptchaException instead. Instances come from getInstance,
 * which creates one on first use and then keeps returning it.
 */
package com.brisavex.tv

import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException

class DownloaderImpl @Throws(
    KeyManagementException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class
) private constructor() : Downloader() {
    /**
     * Only the read timeout is raised to 30 seconds; connect and write timeouts stay at OkHttp
     * defaults. Every call through the single instance shares this client.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    companion object {
        private var instance: DownloaderImpl? = null

        @Throws(
            KeyManagementException::class,
            KeyStoreException::class,
            NoSuchAlgorithmException::class,
            NoSuchProviderException::class
        )
        // The first call constructs the instance, and every later call returns that same object.
        fun getInstance(): DownloaderImpl {
            if (instance == null) {
                instance = DownloaderImpl()
            }
            return instance!!
        }
    }

    @Throws(IOException::class, ReCaptchaException::class)
    override fun execute(request: Request): Response {
        val httpMethod = request.httpMethod()
        val url = request.url()
        val headers = request.headers()
        val dataToSend = request.dataToSend()

        var requestBody: RequestBody? = null
        // Any payload is labelled as UTF-8 JSON, whatever its actual content.
        if (dataToSend != null) {
            requestBody = dataToSend.toRequestBody(
                "application/json; charset=utf-8".toMediaType()
            )
        }

        val requestBuilder = okhttp3.Request.Builder()
            .url(url)
            .addHeader(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; rv:91.0) Gecko/20100101 Firefox/91.0"
            )

        // addHeader appends rather than replaces, so a User-Agent in the request's headers is sent
        // as a second value next to the fixed one.
        for ((key, values) in headers) {
            for (value in values) {
                requestBuilder.addHeader(key, value)
            }
        }

        // GET and HEAD ignore any body. POST requires dataToSend to be non-null, or the !! throws.
        // Other methods pass the body through, possibly null.
        when (httpMethod) {
            "GET" -> requestBuilder.get()
            "HEAD" -> requestBuilder.head()
            "POST" -> requestBuilder.post(requestBody!!)
            else -> requestBuilder.method(httpMethod!!, requestBody)
        }

        // execute blocks the calling thread until the response headers arrive, so callers must run
        // this off the Android main thread.
        val response = client.newCall(requestBuilder.build()).execute()

        // HTTP 429 is raised as ReCaptchaException, so callers treat rate limiting like a captcha
        // block. The body is never read, and the response is closed.
        if (response.code == 429) {
            response.close()
            throw ReCaptchaException("Rate limited (429)", url)
        }

        // body string reads the whole body into memory and closes the response. The last field is
        // the URL after any redirects OkHttp followed, so it can differ from the requested url.
        return Response(
            response.code,
            response.message,
            response.headers.toMultimap(),
            response.body?.string(),
            response.request.url.toString()
        )
    }
}
