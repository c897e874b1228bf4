/*
 * Runs the shared DownloaderImpl against a local MockWebServer and checks both what reaches the
 * server and what comes back: the caller's headers, a User-Agent added by the downloader, HEAD and
 * POST bodies, a 429 raised as ReCaptchaException, and the URL reached after a redirect. Each test
 * queues its responses first, then executes, then takes the recorded requests in the order they
 * arrived.
 */
package com.brisavex.tv

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException

class DownloaderImplTest {
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    /**
     * Every request carries the header X-Caller: app, so a test can check that the caller's
     * headers arrive unchanged.
     */
    private fun execute(method: String, body: ByteArray? = null, path: String = "/") = DownloaderImpl.getInstance()
        .execute(Request(method, server.url(path).toString(), mapOf("X-Caller" to listOf("app")), body))

    @Test fun getSendsTheCallersHeadersAndItsUserAgent() {
        server.enqueue(MockResponse().setBody("page"))
        assertEquals("page", execute("GET").responseBody)
        val sent = server.takeRequest()
        assertEquals("app", sent.getHeader("X-Caller"))
        assertTrue(sent.getHeader("User-Agent")!!.contains("Firefox"))
    }

    @Test(expected = ReCaptchaException::class) fun tooManyRequestsIsACaptcha() {
        server.enqueue(MockResponse().setResponseCode(429))
        execute("GET")
    }

    @Test fun headAndPostCarryTheCallersHeadersAndBody() {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        execute("HEAD")
        execute("POST", "{\"q\":1}".toByteArray())
        assertEquals("HEAD", server.takeRequest().method)
        val post = server.takeRequest()
        assertEquals("app", post.getHeader("X-Caller"))
        assertEquals("{\"q\":1}", post.body.readUtf8())
    }

    @Test fun reportsTheFinalUrlAfterARedirect() {
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/final"))
        server.enqueue(MockResponse())
        // The 302 answers /start and the second queued response answers /final, so latestUrl must
        // be the URL reached after the redirect is followed.
        assertEquals(server.url("/final").toString(), execute("GET", path = "/start").latestUrl)
    }
}
