/*
 * Converts waypoint lists to and from JSON (via Gson) and GPX 1.1, and moves them through Android
 * content URIs. Each export builds the whole document as a string in memory and then writes it as
 * UTF-8; it returns null on success and a message otherwise. Each import returns a pair of
 * waypoints and an error message: on failure the list is empty and the message is set, and
 * exceptions are caught by runCatching. The GPX export writes the app's own fields into a
 * per-waypoint extensions block, and importGpx reads that block back. Both imports replace a blank
 * id with a random UUID and a blank tour name with "Standard".
 */
package de.vallerio.io

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import de.vallerio.data.PlaybackMode
import de.vallerio.data.Waypoint
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import org.xmlpull.v1.XmlSerializer
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.StringWriter
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object ImportExportManager {
    /**
     * One shared instance with pretty printing, so exported JSON files are indented and easy for
     * people to read.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * The TypeToken keeps the generic List<Waypoint> type that erasure would otherwise drop, so
     * Gson can build Waypoint objects instead of generic maps.
     */
    private val waypointListType: Type = object : TypeToken<List<Waypoint>>() {}.type

    fun toJson(waypoints: List<Waypoint>): String = gson.toJson(waypoints)

    fun exportJson(context: Context, uri: Uri, waypoints: List<Waypoint>): String? {
        return runCatching {
            // The `return` inside the Elvis branch is a non-local return from exportJson. A
            // resolver that yields no stream gives the "cannot open" message directly, not through
            // getOrElse.
            context.contentResolver.openOutputStream(uri)?.use { out ->
                OutputStreamWriter(out, Charsets.UTF_8).use { it.write(toJson(waypoints)) }
            } ?: return "Konnte Datei nicht öffnen: $uri"
            // Null signals success to the caller, and any thrown exception becomes its message.
            null
        }.getOrElse { it.message }
    }

    fun importJson(context: Context, uri: Uri): Pair<List<Waypoint>, String?> {
        return runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val text = input.readBytes().decodeToString()
                // Gson can yield null here, for example for an empty file, which is why the next
                // line checks isNullOrEmpty rather than isEmpty.
                val raw = gson.fromJson<List<Waypoint>>(text, waypointListType)
                if (raw.isNullOrEmpty()) return Pair(emptyList(), "JSON enthält keine Wegpunkte")
                // Repairs each entry with copy: a blank id gets a fresh UUID and a blank tour name
                // becomes "Standard"; all other fields are kept as parsed.
                val suitable = raw.map { w ->
                    w.copy(
                        id       = w.id.ifBlank { UUID.randomUUID().toString() },
                        tourName = w.tourName.ifBlank { "Standard" },
                    )
                }
                Pair(suitable, null)
            } ?: return Pair(emptyList(), "Datei konnte nicht gelesen werden")
        }.getOrElse { Pair(emptyList(), "JSON-Fehler: ${it.localizedMessage}") }
    }

    // ── GPX Export ────────────────────────────────────────────────────────────

    @Throws(IOException::class, XmlPullParserException::class)
    fun toGpx(waypoints: List<Waypoint>): String {
        val sw = StringWriter()
        // Namespace awareness makes the serializer handle element namespaces, which the extension
        // elements below depend on.
        val factory = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }
        val serializer: XmlSerializer = factory.newSerializer()
        serializer.setOutput(sw)
        // The serializer adds no indentation of its own, so the text("\n") and text("\n  ") calls
        // throughout this method lay out the file by hand.
        serializer.startDocument("UTF-8", true)
        serializer.text("\n")
        serializer.startTag("", "gpx")
        serializer.attribute("", "version",   "1.1")
        serializer.attribute("", "creator",   "GPS2Audio")
        serializer.attribute("", "xmlns",     "http://www.topografix.com/GPX/1/1")
        serializer.attribute("", "xmlns:wpa", "https://github.com/waypoint-audio-guide")
        serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance")
        serializer.attribute("", "xsi:schemaLocation",
            "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd")
        serializer.text("\n")
        serializer.startTag("", "metadata")
        serializer.text("\n  ")
        serializer.startTag("", "name"); serializer.text("GPS2Audio Export"); serializer.endTag("", "name")
        serializer.text("\n  ")
        serializer.startTag("", "time")
        // A new formatter is made on each call and set to UTC, so the literal 'Z' suffix matches
        // the time it prints.
        serializer.text(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()))
        serializer.endTag("", "time")
        serializer.text("\n")
        serializer.endTag("", "metadata")
        serializer.text("\n")

        for (w in waypoints) {
            serializer.startTag("", "wpt")
            serializer.attribute("", "lat", w.latitude.toString())
            serializer.attribute("", "lon", w.longitude.toString())
            serializer.text("\n  ")
            serializer.startTag("", "name"); serializer.text(w.name); serializer.endTag("", "name")
            serializer.text("\n  ")
            // The desc text is only a readable summary; importGpx never parses it, and the values
            // that survive a round trip are the ones in extensions.
            val descParts = buildList {
                // toInt truncates, so a radius of 12.7 shows as "12m" here, while wpa:radius below
                // keeps the full value "12.7".
                add("Radius: ${w.radiusMeters.toInt()}m")
                if (w.soundName.isNotBlank()) add("Sound: ${w.soundName}")
                add("Abspielen: " + when (w.playbackMode) {
                    PlaybackMode.EVERY_ENTRY  -> "bei jedem Betreten"
                    PlaybackMode.ONCE         -> "nur einmal"
                    // A null maxPlayCount shows as "max. 1×" in this summary, but the maxPlayCount
                    // extension element is then left out entirely.
                    PlaybackMode.LIMITED_COUNT -> "max. ${w.maxPlayCount ?: 1}×"
                })
                add("Tour: ${w.tourName.ifBlank { "Standard" }}")
            }
            serializer.startTag("", "desc"); serializer.text(descParts.joinToString(", ")); serializer.endTag("", "desc")
            serializer.text("\n  ")
            serializer.startTag("", "extensions")
            // The id is written out so that importGpx keeps the same id on re-import instead of
            // generating a new one.
            serializer.text("\n    "); serializer.startTag("wpa", "id");       serializer.text(w.id);                             serializer.endTag("wpa", "id")
            serializer.text("\n    "); serializer.startTag("wpa", "radius");   serializer.text(w.radiusMeters.toString());        serializer.endTag("wpa", "radius")
            serializer.text("\n    "); serializer.startTag("wpa", "isActive"); serializer.text(w.isActive.toString());            serializer.endTag("wpa", "isActive")
            serializer.text("\n    "); serializer.startTag("wpa", "tourName"); serializer.text(w.tourName.ifBlank { "Standard" }); serializer.endTag("wpa", "tourName")
                // Optional fields such as soundName, maxPlayCount, the schedule bounds and the
                // allowed times are only written when set, so on import their buffers keep their
                // reset defaults.
                if (w.soundName.isNotBlank()) { serializer.text("\n    "); serializer.startTag("wpa", "soundName");           serializer.text(w.soundName);                               serializer.endTag("wpa", "soundName") }
            serializer.text("\n    "); serializer.startTag("wpa", "playbackMode"); serializer.text(w.playbackMode.name);            serializer.endTag("wpa", "playbackMode")
            serializer.text("\n    "); serializer.startTag("wpa", "playCount");    serializer.text(w.playCount.toString());          serializer.endTag("wpa", "playCount")
            w.maxPlayCount?.let { serializer.text("\n    "); serializer.startTag("wpa", "maxPlayCount"); serializer.text(it.toString()); serializer.endTag("wpa", "maxPlayCount") }
            // Zeitplan
            serializer.text("\n    "); serializer.startTag("wpa", "scheduleEnabled"); serializer.text(w.scheduleEnabled.toString()); serializer.endTag("wpa", "scheduleEnabled")
            w.scheduleStartMillis?.let { serializer.text("\n    "); serializer.startTag("wpa", "scheduleStartMillis"); serializer.text(it.toString()); serializer.endTag("wpa", "scheduleStartMillis") }
            w.scheduleEndMillis?.let   { serializer.text("\n    "); serializer.startTag("wpa", "scheduleEndMillis");   serializer.text(it.toString()); serializer.endTag("wpa", "scheduleEndMillis") }
            // Erlaubte Tageszeit
            w.allowedStartMinutes?.let { serializer.text("\n    "); serializer.startTag("wpa", "allowedStartMinutes"); serializer.text(it.toString()); serializer.endTag("wpa", "allowedStartMinutes") }
            w.allowedEndMinutes?.let   { serializer.text("\n    "); serializer.startTag("wpa", "allowedEndMinutes");   serializer.text(it.toString()); serializer.endTag("wpa", "allowedEndMinutes") }
            serializer.text("\n  ")
            serializer.endTag("", "extensions")
            serializer.text("\n")
            serializer.endTag("", "wpt")
            serializer.text("\n")
        }

        serializer.endTag("", "gpx")
        serializer.endDocument()
        return sw.toString()
    }

    /**
     * Same contract as exportJson. Exceptions thrown by toGpx while serializing are caught and
     * turned into the returned message.
     */
    fun exportGpx(context: Context, uri: Uri, waypoints: List<Waypoint>): String? {
        return runCatching {
            context.contentResolver.openOutputStream(uri)?.use { out ->
                OutputStreamWriter(out, Charsets.UTF_8).use { it.write(toGpx(waypoints)) }
            } ?: return "Konnte Datei nicht öffnen: $uri"
            null
        }.getOrElse { it.message }
    }

    // ── GPX Import ────────────────────────────────────────────────────────────

    fun importGpx(context: Context, uri: Uri): Pair<List<Waypoint>, String?> {
        return runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val factory = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }
                val parser  = factory.newPullParser()
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(input, null)

                val result = mutableListOf<Waypoint>()
                // A single-pass state machine: inWpt and inExtensions track nesting, currentTag
                // holds the last opened element, and the w* variables buffer one waypoint until
                // its closing tag.
                var eventType  = parser.eventType
                var inWpt      = false
                var inExtensions = false
                var currentTag = ""

                // Buffer für ein Waypoint-Objekt
                var wLat = Double.NaN; var wLon = Double.NaN
                var wName = ""; var wId = ""; var wRadius = 50f; var wActive = true
                var wTour = ""; var wSound = ""; var wPlayMode = ""; var wPlayCount = 0
                var wMaxPlay: Int? = null
                var wSchedEnabled = false; var wSchedStart: Long? = null; var wSchedEnd: Long? = null
                var wTimeStart: Int? = null; var wTimeEnd: Int? = null
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            // Because the parser is namespace aware, name is the local name, so
                            // prefixed extension elements match plain names such as "id" or
                            // "radius".
                            currentTag = parser.name ?: ""
                            when (currentTag) {
                                "wpt" -> {
                                    inWpt = true
                                    inExtensions = false
                                    // A missing or non-numeric lat or lon becomes NaN, and such a
                                    // waypoint is dropped when its closing tag is reached.
                                    wLat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull() ?: Double.NaN
                                    wLon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull() ?: Double.NaN
                                    // Resetting every buffer at each new wpt keeps values from the
                                    // previous waypoint from leaking into one that lacks those
                                    // elements.
                                    wName = ""; wId = ""; wRadius = 50f; wActive = true; wTour = ""
                                    wSound = ""; wPlayMode = ""; wPlayCount = 0; wMaxPlay = null
                                    wSchedEnabled = false; wSchedStart = null; wSchedEnd = null
                                    wTimeStart = null; wTimeEnd = null
                                }
                                "extensions" -> if (inWpt) inExtensions = true
                            }
                        }
                        XmlPullParser.TEXT -> {
                            val text = parser.text?.trim() ?: ""
                            // Whitespace between tags trims to empty and is ignored, so the
                            // hand-written indentation from toGpx never overwrites a field.
                            if (inWpt && text.isNotEmpty()) {
                                when {
                                    // The plain GPX name is taken only outside extensions; all
                                    // other fields are accepted only inside the extensions block
                                    // of a wpt.
                                    currentTag == "name" && !inExtensions -> wName = text
                                    currentTag == "id"          && inExtensions -> wId         = text
                                    // Unparseable values fall back to the same defaults used at
                                    // the reset: radius 50, active true, playCount 0, schedule
                                    // disabled.
                                    currentTag == "radius"      && inExtensions -> wRadius     = text.toFloatOrNull() ?: 50f
                                    currentTag == "isActive"    && inExtensions -> wActive     = text.toBooleanStrictOrNull() ?: true
                                    currentTag == "soundName"   && inExtensions -> wSound      = text
                                    currentTag == "tourName"    && inExtensions -> wTour       = text
                                    currentTag == "playbackMode"   && inExtensions -> wPlayMode = text
                                    currentTag == "playCount"      && inExtensions -> wPlayCount = text.toIntOrNull() ?: 0
                                    currentTag == "maxPlayCount"   && inExtensions -> wMaxPlay   = text.toIntOrNull()
                                    currentTag == "scheduleEnabled"      && inExtensions -> wSchedEnabled = text.toBooleanStrictOrNull() ?: false
                                    currentTag == "scheduleStartMillis"  && inExtensions -> wSchedStart   = text.toLongOrNull()
                                    currentTag == "scheduleEndMillis"    && inExtensions -> wSchedEnd     = text.toLongOrNull()
                                    currentTag == "allowedStartMinutes"  && inExtensions -> wTimeStart    = text.toIntOrNull()
                                    currentTag == "allowedEndMinutes"    && inExtensions -> wTimeEnd      = text.toIntOrNull()
                                }
                            }
                        }
                        XmlPullParser.END_TAG -> {
                            when (parser.name ?: "") {
                                "extensions" -> inExtensions = false
                                "wpt" -> {
                                    if (!wLat.isNaN() && !wLon.isNaN()) {
                                        // A blank mode is read as EVERY_ENTRY, and an unknown name
                                        // makes valueOf throw, which is also mapped to
                                        // EVERY_ENTRY.
                                        val mode = runCatching { PlaybackMode.valueOf(wPlayMode.ifBlank { "EVERY_ENTRY" }) }.getOrDefault(PlaybackMode.EVERY_ENTRY)
                                        result.add(
                                            Waypoint(
                                                id                  = wId.ifBlank { UUID.randomUUID().toString() },
                                                name                = wName.ifBlank { "Wegpunkt ${result.size + 1}" },
                                                latitude            = wLat,
                                                longitude           = wLon,
                                                radiusMeters        = wRadius.coerceAtLeast(1f),
                                                soundUri            = "",
                                                soundName           = wSound,
                                                isActive            = wActive,
                                                tourName            = wTour.ifBlank { "Standard" },
                                                playbackMode        = mode,
                                                maxPlayCount        = wMaxPlay,
                                                playCount           = wPlayCount.coerceAtLeast(0),
                                                scheduleEnabled     = wSchedEnabled,
                                                scheduleStartMillis = wSchedStart,
                                                scheduleEndMillis   = wSchedEnd,
                                                allowedStartMinutes = wTimeStart,
                                                allowedEndMinutes   = wTimeEnd,
                                            )
                                        )
                                    }
                                    // Leaving the waypoint also clears currentTag, so text after
                                    // </wpt> is not assigned to the next waypoint's fields.
                                    inWpt = false
                                    currentTag = ""
                                }
                            }
                            // Outside a waypoint, currentTag is cleared after every end tag, so
                            // text in metadata or other elements never matches a field case.
                            if (!inWpt && !inExtensions) currentTag = ""
                        }
                    }
                    eventType = parser.next()
                }

                // A file that parses but has no wpt with valid lat and lon gives an empty list
                // plus an explanatory message instead of a silent empty import.
                if (result.isEmpty()) return Pair(emptyList(), "GPX enthält keine gültigen Wegpunkte (<wpt> mit lat/lon)")
                // The explicit type arguments make the null count as String?, so this pair matches
                // the error pairs of the function's return type.
                Pair<List<Waypoint>, String?>(result, null)
            } ?: Pair(emptyList(), "GPX-Datei konnte nicht geöffnet werden")
        }.getOrElse { Pair(emptyList(), "GPX-Fehler: ${it.localizedMessage}") }
    }
}
