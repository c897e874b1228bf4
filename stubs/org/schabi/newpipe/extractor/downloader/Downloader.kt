// Stand-in for NewPipe Extractor's downloader API (org.schabi.newpipe.extractor.downloader): the
// app's DownloaderImpl extends Downloader and carries out each Request.
package org.schabi.newpipe.extractor.downloader

abstract class Downloader {
    fun get(url: String): Response = execute(Request("GET", url, emptyMap(), null))

    abstract fun execute(request: Request): Response
}

class Request(
    private val httpMethod: String,
    private val url: String,
    private val headers: Map<String, List<String>>,
    private val dataToSend: ByteArray?
) {
    fun httpMethod() = httpMethod
    fun url() = url
    fun headers() = headers
    fun dataToSend() = dataToSend
}

/**
 * NewPipe Extractor's Response exposes these through methods such as responseCode() and
 * responseBody(); here they are Kotlin properties.
 */
class Response(
    val responseCode: Int,
    val responseMessage: String,
    val responseHeaders: Map<String, List<String>>,
    val responseBody: String?,
    val latestUrl: String
)
