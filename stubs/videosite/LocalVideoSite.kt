// Stand-in for the video site that the extractor reads (https://www.youtube.com/watch?v=ID): a small
// HTTP server on 127.0.0.1 holding the videos given to it. /watch?v=ID lists the video's streams, one
// a line as StreamInfo reads them (404 for an id that it doesn't hold), and /stream/ID/N serves the
// file of stream N. The system property youtube.url set to [url] points the extractor at it.
package videosite

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class LocalVideoSite {
    private class Stream(val height: Int, val videoOnly: Boolean, val file: File)

    private val videos = ConcurrentHashMap<String, MutableList<Stream>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = if (path == "/watch") {
                val id = exchange.requestURI.query.orEmpty().removePrefix("v=")
                videos[id]?.withIndex()?.joinToString("") { (i, s) ->
                    "${s.height} ${if (s.videoOnly) "video-only" else "audio-video"} $url/stream/$id/$i\n"
                }?.toByteArray()
            } else {
                val parts = path.split('/')
                videos[parts.getOrNull(2)]?.getOrNull(parts.getOrNull(3)?.toIntOrNull() ?: -1)?.file?.readBytes()
            }
            // Unlike the real site, this one never answers with 429 or a captcha: only an unknown
            // id or stream index gets 404.
            if (body == null) exchange.sendResponseHeaders(404, -1)
            else { exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.write(body) }
            exchange.close()
        }
        server.start()
    }

    fun add(id: String, height: Int, file: File, videoOnly: Boolean) {
        videos.getOrPut(id) { CopyOnWriteArrayList() } += Stream(height, videoOnly, file)
    }
}
