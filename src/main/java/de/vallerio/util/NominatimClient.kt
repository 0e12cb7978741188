/*
 * Sends a place query to a Nominatim search server and turns the JSON reply into NominatimResult
 * values. search trims the query, sends a GET whose User-Agent carries the versionName from
 * AppVersion.get, checks the status and passes the body to parseResults. baseUrl is mutable shared
 * state read on each call, so changing it redirects later searches.
 */
package de.vallerio.util

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Minimaler Client für die OpenStreetMap-Nominatim-Suche.
 */
object NominatimClient {

    private const val BASE_URL = "https://nominatim.openstreetmap.org/search"

    /** Search address; the system property "nominatim.url" (or a test) points it at another server. */
    var baseUrl: String = System.getProperty("nominatim.url") ?: BASE_URL

    /**
     * Sucht nach einem Ort und gibt bis zu 5 Ergebnisse zurück.
     * Die Anfrage läuft auf Dispatchers.IO.
     */
    suspend fun search(context: Context, query: String): List<NominatimResult> =
        withContext(Dispatchers.IO) {
            val trimmed = query.trim()
            // Blank input returns an empty list without any network call.
            if (trimmed.isEmpty()) return@withContext emptyList()

            val userAgent   = "GPS2Audio/${AppVersion.get(context).versionName}"
            val encodedQuery = URLEncoder.encode(trimmed, "UTF-8")
            // limit=5 caps the reply at five places, and the query is URL-encoded, so a space
            // becomes "+".
            val url = URL("$baseUrl?format=jsonv2&limit=5&q=$encodedQuery")

            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout    = 15_000
            conn.requestMethod  = "GET"
            conn.setRequestProperty("User-Agent", userAgent)
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Accept-Language", "de,en;q=0.7")

            try {
                val code = conn.responseCode
                // A non-2xx status throws a RuntimeException to the caller, and the finally block
                // still disconnects.
                if (code !in 200..299) throw RuntimeException("HTTP $code")

                val raw = conn.inputStream.bufferedReader().use { it.readText() }
                parseResults(raw)
            } finally {
                conn.disconnect()
            }
        }

    private fun parseResults(json: String): List<NominatimResult> {
        val array   = JSONArray(json)
        val results = ArrayList<NominatimResult>(array.length())
        for (i in 0 until array.length()) {
            // Entries that are not objects, or whose lat or lon do not parse as numbers, are
            // skipped. For example, lat "52.5" becomes 52.5, while "abc" yields null and the entry
            // is dropped.
            val obj = array.optJSONObject(i) ?: continue
            val name = obj.optString("display_name") ?: ""
            val lat  = obj.optString("lat").toDoubleOrNull() ?: continue
            val lon  = obj.optString("lon").toDoubleOrNull() ?: continue
            if (name.isNotBlank()) results.add(NominatimResult(name, lat, lon))
        }
        return results
    }
}
