// Stand-in for the promoted apps list server, which can't be had here: serves the files of this
// folder (listadeaplicaciones.json and the icons it names) over HTTPS on loopback, with the
// self-signed certificate in listserver.p12, which it makes this JVM's HTTPS connections trust.
package listserver

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object ListServer {

    private const val PORT = 8765

    private val PASSWORD = "listserver".toCharArray()

    private var server: HttpsServer? = null

    /** Starts serving once; returns the list's URL, for the app's "list.url" setting. */
    fun start(folder: File = File("stubs/listserver")): String {
        if (server == null) {
            val keys = KeyStore.getInstance("PKCS12").apply { File(folder, "listserver.p12").inputStream().use { load(it, PASSWORD) } }
            val context = SSLContext.getInstance("TLS")
            context.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
            server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0).apply {
                httpsConfigurator = HttpsConfigurator(context)
                createContext("/", files(folder))
                start()
            }
        }
        return "https://127.0.0.1:$PORT/listadeaplicaciones.json"
    }

    /** Answers each request with the file of that path in folder, or 404. */
    fun files(folder: File) = HttpHandler { exchange ->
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
}
