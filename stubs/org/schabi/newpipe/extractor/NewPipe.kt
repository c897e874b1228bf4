// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor), which no registry here serves, with
// only the members that the app calls: NewPipe keeps the app's Downloader, and ServiceList names the
// one video site that the app reads.
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader

object NewPipe {
    lateinit var downloader: Downloader
        private set

    @JvmStatic fun init(downloader: Downloader) { this.downloader = downloader }
}

/** A video site. The system property [urlProperty] points it at another address, such as a local site. */
class StreamingService internal constructor(private val urlProperty: String, private val defaultUrl: String) {
    /**
     * NewPipe's services return a fixed base URL; here the system property replaces it when set.
     */
    val baseUrl: String get() = System.getProperty(urlProperty, defaultUrl)
}

object ServiceList {
    @JvmField val YouTube = StreamingService("youtube.url", "https://www.youtube.com")
}
