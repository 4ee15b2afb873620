/*
 * Keeps the state of one trip in progress and the list of finished trips, saves both as JSON in
 * the app's files directory, and exports a finished trip as a GPX file shared through a chooser.
 * Trip fields live in this singleton and are read under stateLock when a checkpoint is built. That
 * snapshot is handed to a single-thread executor, so disk writes run off the caller thread in the
 * order they were queued. Loading history reads the main file and falls back to the backup copy
 * that each save leaves behind. Work that touches the UI, such as the chooser or an error toast,
 * is posted back to the main looper.
 */
package com.melnodor.senseysbrowser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object TripTrackerManager {

    /**
     * Volatile so a read of the active flag from another thread sees the latest write; the other
     * trip fields rely on stateLock instead, as the checkpoint builder does.
     */
    @Volatile
    private var isTripActive = false
    private var tripStartTimeMs: Long = 0L
    private var activeTripId = ""
    /**
     * NaN marks a coordinate not yet known; the checkpoint turns it into 0.0, which the GPX export
     * in turn treats as having no position.
     */
    private var startLat = Double.NaN
    private var startLon = Double.NaN
    private var startLocationLabel = "Konum Alınıyor..."
    private var currentLat = Double.NaN
    private var currentLon = Double.NaN
    private var currentLocationLabel = "GPS Bekleniyor..."
    private var totalDistanceMeters = 0.0
    private var maxSpeedKmh = 0f
    private var maxSpeedLocationLabel = ""
    private var completedBreaksTotalMs = 0L
    /**
     * Breaks and route points of the running trip, written into the checkpoint in list order.
     */
    private var activeBreaks = mutableListOf<TripBreakRecord>()
    private val activeWaypoints = mutableListOf<String>()

    private val activeRoutePoints = mutableListOf<TripPoint>()

    // Car Exit
    private var isCarExitPendingAutoSave = false
    /**
     * Car-exit fields are saved in the checkpoint next to the trip fields, with the same
     * NaN-to-0.0 rule for their coordinates.
     */
    private var isCarExitExtendedBreak = false
    private var carExitArrivalTimeMs = 0L
    private var carExitPreBreakTotalMs = 0L
    private var carExitLat = Double.NaN
    private var carExitLon = Double.NaN
    private var carExitLocationLabel = ""

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so a history save, a checkpoint write and a checkpoint delete never
     * overlap and run in the order they were submitted.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val stateLock = Any()

    /**
     * Copy-on-write so persistHistoryAsync can take a snapshot while another thread replaces the
     * contents; after loading it holds the newest start time first.
     */
    private val savedTrips = CopyOnWriteArrayList<CompletedTripRecord>()

    // ── CSV export ────────────────────────────────────────────────────────────────

    private fun csvEsc(s: String): String {
        // Input a"b, then a line break, then c becomes "a""b c" including the outer quotes: line
        // breaks turn into spaces so each record stays on one line, and quotes are doubled as CSV
        // requires.
        val clean = s.replace("\r", " ").replace("\n", " ").replace("\"", "\"\"")
        return "\"$clean\""
    }

    private fun launchCsvChooser(context: Context, chooser: Intent) {
        launchChooserFromAnyContext(context, chooser)
    }

    private fun showCsvError(appCtx: Context, e: Exception) {
        // Toast needs a looper thread, so a caller running on ioExecutor must post this through
        // mainHandler, as the GPX path does.
        Toast.makeText(appCtx, "⚠️ CSV oluşturulamadı: ${e.message}", Toast.LENGTH_SHORT).show()
    }

    // ── GPX rota export ───────────────────────────────────────────────────────────

    fun exportTripGpxAndShare(context: Context, tripId: String) {
        val appCtx = context.applicationContext
        // An unknown id returns silently and nothing is queued.
        val trip = findTripById(appCtx, tripId) ?: return
        ioExecutor.execute {
            try {
                val tsFmt = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US)
                // GPX times are written in UTC with a Z suffix, while tsFmt, used for the file
                // name, keeps the device's default zone.
                val isoFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).also {
                    it.timeZone = TimeZone.getTimeZone("UTC")
                }

                val gpx = buildString {
                    appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
                    appendLine("""<gpx version="1.1" creator="Sensey's Auto Browser" xmlns="http://www.topografix.com/GPX/1/1">""")
                    appendLine("  <metadata>")
                    appendLine("    <name>${xmlEsc("${trip.startLocation} -> ${trip.endLocation}")}</name>")
                    appendLine("    <time>${isoFmt.format(Date(trip.startTimeMs))}</time>")
                    appendLine("  </metadata>")

                    // Kalkış waypoint
                    if (trip.startLat != 0.0 || trip.startLon != 0.0) {
                        // A 0.0/0.0 pair counts as no position, so a real point at exactly
                        // latitude 0 and longitude 0 is skipped too.
                        appendLine("""  <wpt lat="${trip.startLat}" lon="${trip.startLon}"><name>Kalkış: ${xmlEsc(trip.startLocation)}</name></wpt>""")
                    }

                    // Mola waypoint'leri
                    trip.breaks.forEachIndexed { i, b ->
                        if (b.lat != 0.0 || b.lon != 0.0) {
                            // Numbering comes from the index in breaks and counts breaks skipped
                            // for lacking coordinates, so the numbers shown can have gaps.
                            appendLine("""  <wpt lat="${b.lat}" lon="${b.lon}"><name>Mola #${i + 1}: ${xmlEsc(b.locationName)} (${formatDurationShort(b.durationMs)})</name></wpt>""")
                        }
                    }

                    // Varış waypoint
                    if (trip.endLat != 0.0 || trip.endLon != 0.0) {
                        appendLine("""  <wpt lat="${trip.endLat}" lon="${trip.endLon}"><name>Varış: ${xmlEsc(trip.endLocation)}</name></wpt>""")
                    }

                    // Ana rota (track)
                    appendLine("  <trk>")
                    appendLine("    <name>${xmlEsc("${trip.startLocation} - ${trip.endLocation} (${formatKm(trip.totalDistanceKm)} km)")}</name>")
                    appendLine("    <trkseg>")

                    // Detaylı rota noktaları varsa onları kullan, yoksa sadece başlangıç-bitiş
                    if (trip.routePoints.isNotEmpty()) {
                        // When recorded points exist, each one becomes a trkpt in stored order,
                        // and a timestamp of 0 or less leaves out the time element.
                        trip.routePoints.forEach { pt ->
                            val timeTag = if (pt.timestampMs > 0) "<time>${isoFmt.format(Date(pt.timestampMs))}</time>" else ""
                            appendLine("""      <trkpt lat="${pt.lat}" lon="${pt.lon}">$timeTag</trkpt>""")
                        }
                    } else {
                        // The fallback track has at most two points, start and end, stamped with
                        // the trip's start and end times.
                        if (trip.startLat != 0.0 || trip.startLon != 0.0) {
                            appendLine("""      <trkpt lat="${trip.startLat}" lon="${trip.startLon}"><time>${isoFmt.format(Date(trip.startTimeMs))}</time></trkpt>""")
                        }
                        if (trip.endLat != 0.0 || trip.endLon != 0.0) {
                            appendLine("""      <trkpt lat="${trip.endLat}" lon="${trip.endLon}"><time>${isoFmt.format(Date(trip.endTimeMs))}</time></trkpt>""")
                        }
                    }

                    appendLine("    </trkseg>")
                    appendLine("  </trk>")
                    appendLine("</gpx>")
                }

                // Dosyaya yaz
                val cacheDir = File(appCtx.cacheDir, "trip_exports").also { it.mkdirs() }
                // The file is named by start minute, so exporting the same trip again, or another
                // trip started in the same minute, overwrites the earlier file.
                val gpxFile = File(cacheDir, "senseys_rota_${tsFmt.format(Date(trip.startTimeMs))}.gpx")
                gpxFile.writeText(gpx, Charsets.UTF_8)

                // Paylaşım seçim ekranıyla aç
                val fileUri = FileProvider.getUriForFile(
                    appCtx, "${appCtx.packageName}.fileprovider", gpxFile
                )
                // The read grant lets the receiving app open the content URI; the authority built
                // above must match a FileProvider declared as the package name plus .fileprovider.
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/gpx+xml"
                    putExtra(Intent.EXTRA_STREAM, fileUri)
                    putExtra(Intent.EXTRA_SUBJECT, "GPX Rota: ${trip.startLocation} ➔ ${trip.endLocation}")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                val chooser = Intent.createChooser(intent, "GPX Rota Dosyasını Paylaş / Haritada Aç")
                // Passes the caller's context rather than appCtx so that an Activity caller can
                // start the chooser directly.
                mainHandler.post { launchChooserFromAnyContext(context, chooser) }
            } catch (e: Exception) {
                mainHandler.post {
                    Toast.makeText(appCtx, "⚠️ GPX dosyası oluşturulamadı: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * & is replaced first so the entities added by the later replacements are not escaped a second
     * time; the apostrophe is left alone, which is fine in element text and double-quoted
     * attributes.
     */
    private fun xmlEsc(s: String) = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * "week" keeps trips started within 7 days, which is 604,800,000 ms of now, and a start time
     * in the future gives a negative difference and is kept as well. "month" keeps the current
     * calendar year and month in the default zone. Any other value returns the list unchanged.
     */
    private fun filterTripsByPeriod(list: List<CompletedTripRecord>, period: String): List<CompletedTripRecord> {
        val now = System.currentTimeMillis()
        return when (period) {
            "week"  -> list.filter { (now - it.startTimeMs) <= 7L * 24 * 60 * 60 * 1000L }
            "month" -> {
                val cal = Calendar.getInstance()
                // y and m are read before the filter reuses cal for each trip's time, which
                // overwrites the current date in it.
                val y = cal.get(Calendar.YEAR); val m = cal.get(Calendar.MONTH)
                list.filter {
                    cal.timeInMillis = it.startTimeMs
                    cal.get(Calendar.YEAR) == y && cal.get(Calendar.MONTH) == m
                }
            }
            else -> list
        }
    }

    /**
     * Starts the chooser directly from an Activity. If that fails, or the context is not an
     * Activity, it shows a toast and passes the intent to
     * MusicPermissionActivity.launchShareChooserOnPhone with the application context.
     */
    private fun launchChooserFromAnyContext(context: Context, chooserIntent: Intent) {
        if (context is Activity) {
            try {
                context.startActivity(chooserIntent)
                return
            } catch (_: Exception) {}
        }

        Toast.makeText(
            context.applicationContext,
            "📱 Paylaşım ekranı telefonunuzda açıldı.",
            Toast.LENGTH_LONG
        ).show()

        MusicPermissionActivity.launchShareChooserOnPhone(context.applicationContext, chooserIntent)
    }

    // ── Kalıcı geçmiş + yarım kalan kontrol noktası ───────────────────────────
    // Not: Tamamlanan tur geçmişi ve aktif tur durumu disk'e yazılır.

    private fun loadHistoryFromDiskSync(appCtx: Context) {
        val primary = File(appCtx.filesDir, "senseys_trip_history_v1.json")
        val backup  = File(appCtx.filesDir, "senseys_trip_history_v1.bak")
        // Tries the primary file and then the backup; if neither is valid, savedTrips is left
        // untouched.
        val raw = readValidJsonText(primary) ?: readValidJsonText(backup) ?: return

        try {
            val root = JSONObject(raw)
            val tripsArray = root.optJSONArray("trips") ?: return
            val restored = mutableListOf<CompletedTripRecord>()
            for (i in 0 until tripsArray.length()) {
                val item = tripsArray.optJSONObject(i) ?: continue
                // Items that are not objects, or that fromJson rejects, are dropped one by one
                // instead of failing the whole load.
                CompletedTripRecord.fromJson(item)?.let { restored.add(it) }
            }
            // The list is cleared only after the full parse succeeds, so an exception leaves the
            // previous list in place.
            savedTrips.clear()
            savedTrips.addAll(restored.sortedByDescending { it.startTimeMs })
        } catch (_: Exception) {
            // Not: Bozuk/yarım JSON dosyası uygulamayı çökertmeden atlanır.
        }
    }

    private fun readValidJsonText(file: File): String? {
        return try {
            // Files of 2 bytes or fewer, such as an empty file or {}, are rejected; only the outer
            // braces are checked here, and the full parse happens in the caller.
            if (!file.exists() || file.length() <= 2L) return null
            val txt = file.readText(Charsets.UTF_8).trim()
            if (txt.startsWith("{") && txt.endsWith("}")) txt else null
        } catch (_: Exception) {
            null
        }
    }

    private fun persistHistoryAsync(appCtx: Context) {
        // The snapshot is taken on the caller's thread, which fixes the contents as they were at
        // call time.
        val snapshot = savedTrips.toList()
        ioExecutor.execute {
            try {
                val tripsArray = JSONArray()
                snapshot.forEach { tripsArray.put(it.toJson()) }
                val root = JSONObject()
                root.put("version", 1)
                root.put("savedAtMs", System.currentTimeMillis())
                root.put("trips", tripsArray)

                val bytes = root.toString().toByteArray(Charsets.UTF_8)
                val primary = File(appCtx.filesDir, "senseys_trip_history_v1.json")
                val backup  = File(appCtx.filesDir, "senseys_trip_history_v1.bak")
                val tmp     = File(appCtx.filesDir, "senseys_trip_history_v1.json.tmp")

                // Writes go to the temp file first, and the current primary is copied to the
                // backup before it is replaced, so a loader still has the earlier version if the
                // new primary is unreadable.
                tmp.writeBytes(bytes)
                if (primary.exists()) runCatching { primary.copyTo(backup, overwrite = true) }
                // If the rename fails, the bytes are written straight to the primary file and the
                // temp file is removed.
                if (!tmp.renameTo(primary)) {
                    primary.writeBytes(bytes)
                    runCatching { tmp.delete() }
                }
            } catch (_: Exception) {}
        }
    }

    private fun saveActiveCheckpointAsync(appCtx: Context) {
        // Built under stateLock so the checkpoint reflects one consistent state; only the finished
        // string crosses to the worker thread.
        val json = synchronized(stateLock) {
            // This return leaves saveActiveCheckpointAsync itself, not just the lock block, so
            // nothing is queued when no trip is active.
            if (!isTripActive) return
            val obj = JSONObject()
            obj.put("id",                    activeTripId)
            obj.put("startTimeMs",           tripStartTimeMs)
            obj.put("savedAtMs",             System.currentTimeMillis())
            // org.json's put for a double throws on NaN, which is why unknown coordinates are
            // stored as 0.0.
            obj.put("startLat",              startLat.takeIf { !it.isNaN() } ?: 0.0)
            obj.put("startLon",              startLon.takeIf { !it.isNaN() } ?: 0.0)
            obj.put("startLocation",         startLocationLabel)
            obj.put("currentLat",            currentLat.takeIf { !it.isNaN() } ?: 0.0)
            obj.put("currentLon",            currentLon.takeIf { !it.isNaN() } ?: 0.0)
            obj.put("currentLocation",       currentLocationLabel)
            obj.put("totalDistanceMeters",   totalDistanceMeters)
            obj.put("maxSpeedKmh",           maxSpeedKmh.toDouble())
            obj.put("maxSpeedLocation",      maxSpeedLocationLabel)
            obj.put("completedBreaksTotalMs",completedBreaksTotalMs)

            // Car Exit
            obj.put("isCarExitPendingAutoSave",   isCarExitPendingAutoSave)
            obj.put("isCarExitExtendedBreak",     isCarExitExtendedBreak)
            obj.put("carExitArrivalTimeMs",       carExitArrivalTimeMs)
            obj.put("carExitLat",                 carExitLat.takeIf { !it.isNaN() } ?: 0.0)
            obj.put("carExitLon",                 carExitLon.takeIf { !it.isNaN() } ?: 0.0)
            obj.put("carExitLocation",            carExitLocationLabel)
            obj.put("carExitPreBreakTotalMs",     carExitPreBreakTotalMs)

            obj.put("waypoints", JSONArray(activeWaypoints))

            val breaksArr = JSONArray()
            activeBreaks.forEach { breaksArr.put(it.toJson()) }
            obj.put("breaks", breaksArr)

            val pointsArr = JSONArray()
            activeRoutePoints.forEach { pointsArr.put(it.toJson()) }
            obj.put("routePoints", pointsArr)

            obj.toString()
        }

        ioExecutor.execute {
            try {
                // Overwrites the previous checkpoint in place, without the temp-file and backup
                // steps used for history.
                File(appCtx.filesDir, "senseys_active_trip_checkpoint_v1.json").writeText(json, Charsets.UTF_8)
            } catch (_: Exception) {}
        }
    }

    private fun clearActiveCheckpointAsync(appCtx: Context) {
        ioExecutor.execute {
            // Queued on the same executor, so a clear submitted after a save runs after that write
            // and removes its file.
            try { File(appCtx.filesDir, "senseys_active_trip_checkpoint_v1.json").delete() } catch (_: Exception) {}
        }
    }
}
