// Stand-in for NewPipe Extractor's stream info (org.schabi.newpipe.extractor.stream): fetches a
// video's watch page through NewPipe's Downloader and reads the streams that it lists, one a line as
// "<height> <audio-video|video-only> <url>" (the page that videosite.LocalVideoSite serves).
package org.schabi.newpipe.extractor.stream

import java.io.IOException
import java.net.URI
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.StreamingService

class VideoStream(val content: String, val height: Int, val isVideoOnly: Boolean)

class StreamInfo private constructor(val videoStreams: List<VideoStream>) {
    companion object {
        /** The watch URL is fetched under the service's address. */
        @JvmStatic fun getInfo(service: StreamingService, url: String): StreamInfo {
            val uri = URI(url)
            // NewPipe Extractor reads the site at its own address; here the URL's path and query
            // are fetched under the service's baseUrl.
            val page = NewPipe.downloader.get("${service.baseUrl}${uri.rawPath}?${uri.rawQuery}")
            if (page.responseCode != 200) throw IOException("HTTP ${page.responseCode} for $url")
            val streams = page.responseBody.orEmpty().lines().map { it.split(' ') }.filter { it.size == 3 }
                .map { (height, kind, content) -> VideoStream(content, height.toInt(), kind == "video-only") }
            if (streams.isEmpty()) throw IOException("No streams for $url")
            return StreamInfo(streams)
        }
    }
}
