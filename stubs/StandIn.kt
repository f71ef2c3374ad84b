// Stand-in for the servers the app fetches from (suggestions, block lists, AMP look-up, pages), over HTTPS on port 443.
package com.obvavik.peregrine

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Answers every host of stubs/hosts, which the JVM's hosts file maps to this machine, on port 443
 * with the certificate the build makes (target/standin.p12): www.google.com/complete/search offers
 * the entries of words.txt that start with the query; acceleratedmobilepageurl.googleapis.com reads
 * the posted URLs and answers with the amphtml link of each page it serves that has one; any other
 * request is answered with the file www/<host>/<path> (a block list without its comment lines).
 */
object StandIn {
    private val dir = File("stubs")

    /** Starts the server once per JVM, then fetches a page so that the app's first request is not the first handshake. */
    fun start(): Unit = synchronized(System.getProperties()) {
        if (System.getProperty("standin") != null) return
        val password = "changeit".toCharArray()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(KeyStore.getInstance(File("target/standin.p12"), password), password)
        // The first provider's TLS: in Robolectric's sandbox that is Conscrypt, beside which SunJSSE's engine fails to start.
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange -> exchange.use { answer(it) } }
            start()
        }
        System.setProperty("standin", "started")
        URL("https://news.example/").readBytes().let { }
    }

    private fun answer(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").substringBefore(':')
        val uri = exchange.requestURI
        val (type, body) = when (host + uri.path) {
            "www.google.com/complete/search" ->
                "application/json; charset=ISO-8859-1" to suggest(query(uri, "q")).toByteArray(Charsets.ISO_8859_1)
            "acceleratedmobilepageurl.googleapis.com/v1/ampUrls:batchGet" ->
                "application/json; charset=UTF-8" to ampUrls(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).toByteArray()
            else -> page(host, uri.path)?.let { file ->
                (if (file.name.endsWith(".html")) "text/html" else "text/plain") + "; charset=UTF-8" to
                        (if (file.name.endsWith(".pblock")) entries(file).joinToString("\n").toByteArray() else file.readBytes())
            } ?: return exchange.sendResponseHeaders(404, -1)
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun query(uri: URI, name: String) = (uri.rawQuery ?: "").split('&').map { it.split('=', limit = 2) }
        .firstOrNull { it[0] == name && it.size == 2 }?.let { URLDecoder.decode(it[1], "UTF-8") } ?: ""

    /** The suggestion server's one-line answer: the query, then the matching entries. */
    private fun suggest(query: String): String {
        val hits = entries(File(dir, "words.txt")).filter { it.substringAfter("://").startsWith(query, ignoreCase = true) }
        return "[${json(query)},[${hits.take(8).joinToString(",") { json(it) }}]]"
    }

    /** Each posted URL whose page is served here and links an AMP version; "{}" when none does. */
    private fun ampUrls(request: String): String {
        val amp = Regex("<link[^>]*rel=\"amphtml\"[^>]*href=\"([^\"]+)\"")
        // Unlike Google's AMP URL API, which reads the urls field of a JSON body, any quoted
        // string with a scheme anywhere in the body counts as a posted URL here.
        val found = Regex("\"(\\w+://[^\"]+)\"").findAll(request).map { it.groupValues[1] }.mapNotNull { url ->
            URI(url).let { page(it.host, it.path) }?.let { amp.find(it.readText()) }
                ?.let { "{\"originalUrl\":${json(url)},\"ampUrl\":${json(it.groupValues[1])}}" }
        }.toList()
        // Google's API also gives cdnAmpUrl for each hit and reports urlErrors for URLs without an
        // AMP page; this stub answers with only originalUrl and ampUrl, and with {} when nothing
        // matched.
        return if (found.isEmpty()) "{}" else "{\"ampUrls\":[${found.joinToString(",")}]}"
    }

    private fun page(host: String, path: String): File? =
        File(dir, "www/$host${path.ifEmpty { "/" }}").let { if (it.isDirectory) File(it, "index.html") else it }.takeIf { it.isFile }

    private fun entries(file: File) = file.readLines().filter { it.isNotBlank() && !it.startsWith("#") }

    private fun json(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
