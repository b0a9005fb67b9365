// Stand-in for the promoted apps list server, which can't be had here: serves the files of this
// folder (listadeaplicaciones.json and the icons it names) over HTTP on loopback.
package listserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object ListServer {

    private const val PORT = 8765

    private var server: HttpServer? = null

    /** Starts serving once; returns the list's URL, for the app's "list.url" setting. */
    fun start(folder: File = File("stubs/listserver")): String {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0).apply {
                createContext("/") { exchange ->
                    val file = File(folder, exchange.requestURI.path)
                    if (file.isFile) {
                        val bytes = file.readBytes()
                        exchange.sendResponseHeaders(200, bytes.size.toLong())
                        exchange.responseBody.use { it.write(bytes) }
                    } else {
                        exchange.sendResponseHeaders(404, -1)
                        exchange.close()
                    }
                }
                start()
            }
        }
        return "http://127.0.0.1:$PORT/listadeaplicaciones.json"
    }
}
