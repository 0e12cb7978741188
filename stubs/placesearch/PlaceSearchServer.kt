// Stand-in for the public Nominatim place-search server (nominatim.openstreetmap.org), which is out
// of reach here. It answers `GET /search?format=jsonv2&limit=N&q=…` like Nominatim does, with a JSON
// array of `display_name`/`lat`/`lon`, searched from the small place list places.tsv next to this
// file. util/NominatimClient reaches it through its base URL setting (system property nominatim.url).
package placesearch

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer

/**
 * Serves a Nominatim-like /search on the loopback address from the tab-separated place list, which
 * is read once at construction. Each GET is parsed into q and limit, matched by search, and
 * written back as a JSON array. Unlike Nominatim, the format parameter is ignored, each result
 * carries only display_name, lat and lon, and matching is by word prefixes over that list rather
 * than by geocoding.
 */
class PlaceSearchServer(port: Int = 0, placesFile: File = File("stubs/placesearch/places.tsv")) {

    class Place(val displayName: String, val lat: String, val lon: String) {
        // Each comma-separated part of the name as its normalized words.
        val parts: List<List<String>> = displayName.split(',').map { words(it) }
    }

    private val places = placesFile.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line -> line.split('\t').let { Place(it[0].trim(), it[1].trim(), it[2].trim()) } }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/search") { exchange -> answer(exchange) }
    }

    /** The port the server listens on (a free one when 0 was asked for). */
    val port: Int get() = server.address.port

    fun start() = server.start()

    fun stop() = server.stop(0)

    /**
     * Places whose name holds every word of [query] as the start of one of its words (case, accents
     * and ß ignored), those matching in an earlier part of the name first, at most [limit].
     */
    fun search(query: String, limit: Int): List<Place> {
        val wanted = words(query)
        if (wanted.isEmpty()) return emptyList()
        return places
            .filter { place -> wanted.all { w -> place.parts.any { part -> part.any { it.startsWith(w) } } } }
            .sortedBy { place -> place.parts.indexOfFirst { part -> part.any { it.startsWith(wanted[0]) } } }
            .take(limit)
    }

    private fun answer(exchange: HttpExchange) {
        val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val query = params["q"]
        val (status, body) = if (exchange.requestMethod != "GET" || query == null) {
            400 to """{"error":"GET /search?q=… expected"}"""
        } else {
            val limit = (params["limit"]?.toIntOrNull() ?: 10).coerceIn(1, 50)
            200 to search(query, limit).joinToString(",", "[", "]") {
                """{"display_name":${quote(it.displayName)},"lat":"${it.lat}","lon":"${it.lon}"}"""
            }
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private companion object {
        fun words(text: String): List<String> =
            Normalizer.normalize(text.lowercase().replace("ß", "ss"), Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
                .split(Regex("[^\\p{L}\\p{N}]+"))
                .filter { it.isNotEmpty() }

        fun quote(s: String): String =
            "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
}

/** Starts the server on the port given as first argument (default 8089) until the process ends. */
fun main(args: Array<String>) {
    val server = PlaceSearchServer(args.firstOrNull()?.toInt() ?: 8089)
    server.start()
    println("Place search stand-in: http://127.0.0.1:${server.port}/search?format=jsonv2&limit=5&q=Berlin")
}
