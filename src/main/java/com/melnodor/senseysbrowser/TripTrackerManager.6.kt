/*
 * Keeps one trip being recorded and a list of completed trips, and turns them into JSON for a
 * dashboard, a plain-text report and a PNG card for the system share sheet. The live trip fields
 * are read inside stateLock, while saved trips sit in a copy-on-write list that readers snapshot
 * before iterating. buildFullDashboardJson combines config, the live-trip block, summed statistics
 * and one UI object per saved trip into a single string. Sharing finds a trip by id and builds its
 * text through buildShareTextForTrip. The image path draws and writes the card on a single
 * background thread and falls back to text sharing if any step throws.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * A single instance holds all of this state for the whole process, so the values outlive any one
 * screen or caller.
 */
object TripTrackerManager {

    /**
     * The context parameters below default to this reference; while it is null,
     * buildActiveStateJsonObject uses a default TripConfig.
     */
    @Volatile private var appContextRef: Context? = null
    /**
     * One worker thread, so card renders run one after another and never block the caller's
     * thread.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * The volatile flags can be read without the lock, but the JSON builder still reads them
     * inside stateLock together with the timing fields so that one snapshot stays consistent.
     */
    @Volatile internal var isTripActive = false
    @Volatile private var isOnBreak = false
    @Volatile private var isManualBreakMode = false

    private var tripStartTimeMs = 0L
    /**
     * Wall-clock milliseconds compared against System.currentTimeMillis; for the break, segment
     * and stationary starts, 0 means unset, and the builder then reports no running interval.
     */
    private var activeBreakStartMs = 0L
    /**
     * Only closed breaks are summed here; the builder adds the running break on top and caps the
     * total at elapsed time.
     */
    private var completedBreaksTotalMs = 0L
    private var continuousDriveSegmentStartMs = 0L
    private var stationarySinceMs = 0L

    /**
     * The builder shows a 30-minute countdown from carExitDisconnectTimeMs only while an auto-save
     * is pending and this flag is false.
     */
    private var isCarExitExtendedBreak = false
    private var carExitDisconnectTimeMs = 0L
    private var carExitArrivalTimeMs = 0L
    private var isCarExitPendingAutoSave = false

    /**
     * Meters here, while the JSON and the speeds use kilometers and km/h.
     */
    private var totalDistanceMeters = 0.0
    private var liveSpeedKmh = 0f
    private var maxSpeedKmh = 0f

    private val stateLock = Any()
    /**
     * Copy-on-write, so toList() yields a stable snapshot even if trips are added or removed while
     * a dashboard is being built.
     */
    private val savedTrips = CopyOnWriteArrayList<CompletedTripRecord>()

    private var activeTripId = ""
    private var startLocationLabel = "Konum Alınıyor..."
    /**
     * NaN means no fix yet; both coordinates are left out of the JSON until both are real numbers.
     */
    private var currentLat = Double.NaN
    private var currentLon = Double.NaN
    private var currentLocationLabel = "GPS Bekleniyor..."
    /**
     * Starts at -1, which roundToInt passes through to the JSON unchanged.
     */
    private var currentGpsAccuracyMeters = -1f

    private val activeRoutePoints = mutableListOf<TripPoint>()
    private val activeWaypoints = mutableListOf<String>()
    /**
     * Holds closed breaks only; a running break is counted separately through isOnBreak.
     */
    private var activeBreaks = mutableListOf<TripBreakRecord>()

    /**
     * justFinishedTripId is copied through unchanged. Totals, tripCount and the trips array all
     * come from the same snapshot, so they always agree with each other.
     */
    fun buildFullDashboardJson(context: Context, justFinishedTripId: String): String {
        val appCtx = context.applicationContext
        ensureInitialized(appCtx)
        val cfg = getConfig(appCtx)
        val recordsSnapshot = savedTrips.toList()

        var totalHistoricKm = 0.0
        var totalDriveMs = 0L
        var totalBreakMs = 0L
        var totalUsedEnergyUnits = 0.0
        var totalCostTl = 0.0
        var maxSpeedAllTime = 0f

        recordsSnapshot.forEach { trip ->
            totalHistoricKm += trip.totalDistanceKm
            totalDriveMs += trip.netDrivingDurationMs
            totalBreakMs += trip.totalBreakDurationMs
            // Energy and cost are summed from the resolveTripEnergyInfo results rather than read
            // from fields of the record.
            val eCalc = resolveTripEnergyInfo(appCtx, trip.totalDistanceKm, trip)
            totalUsedEnergyUnits += eCalc.usedAmount
            totalCostTl += eCalc.costTl
            if (trip.maxSpeedKmh > maxSpeedAllTime) {
                maxSpeedAllTime = trip.maxSpeedKmh
            }
        }

        // Requires at least 10 s of driving and more than 20 m of distance; for example, 150 km
        // over 7,200,000 ms gives 150 / 2.0 = 75 km/h.
        val avgGeneralSpeed = if (totalDriveMs >= 10_000L && totalHistoricKm > 0.02) {
            (totalHistoricKm / (totalDriveMs / 3_600_000.0)).toFloat()
        } else 0f

        val statsRoot = JSONObject().apply {
            put("tripCount", recordsSnapshot.size)
            // Rounds to two decimals: 123.456 becomes 12345.6, then 12346, then 123.46.
            put("totalKm", (totalHistoricKm * 100.0).roundToInt() / 100.0)
            put("totalKmFormatted", formatKm(totalHistoricKm))
            put("totalDriveMs", totalDriveMs)
            put("totalDriveFormatted", formatDurationShort(totalDriveMs))
            put("totalBreakMs", totalBreakMs)
            put("totalBreakFormatted", formatDurationShort(totalBreakMs))
            put("allTimeMaxSpeedKmh", maxSpeedAllTime.roundToInt())
            put("overallAvgSpeedKmh", avgGeneralSpeed.roundToInt())
            // Cost is rounded to a whole number, while energy keeps two decimals.
            put("totalCostTl", totalCostTl.roundToInt())
            put("totalEnergyUsed", (totalUsedEnergyUnits * 100.0).roundToInt() / 100.0)
        }

        val tripsJsonArr = JSONArray()
        recordsSnapshot.forEach { trip ->
            tripsJsonArr.put(buildCompletedTripUiJson(appCtx, trip))
        }

        // The active block is built under stateLock at this moment, independent of the saved-trip
        // snapshot taken above.
        return JSONObject().apply {
            put("hasLocationPermission", SmartWeatherHelper.hasLocationPermission(appCtx))
            put("justFinishedTripId", justFinishedTripId)
            put("config", cfg.toJson())
            put("active", buildActiveStateJsonObject(appCtx))
            put("stats", statsRoot)
            put("trips", tripsJsonArr)
        }.toString()
    }

    /**
     * Config is read before the lock is taken; every live field is then read in one synchronized
     * block, so times, distance and route describe the same moment. When no trip is active, only
     * three keys come back, so consumers must check isRecording before reading any others.
     */
    private fun buildActiveStateJsonObject(context: Context? = appContextRef): JSONObject {
        val currentCfg = context?.let { getConfig(it) } ?: TripConfig()
        return synchronized(stateLock) {
            if (!isTripActive) {
                return@synchronized JSONObject().apply {
                    put("isRecording", false)
                    put("isOnBreak", false)
                    put("speedLimitKmh", currentCfg.speedLimitKmh)
                }
            }

            val nowMs = System.currentTimeMillis()
            // Clamped at zero so that a backward clock change never gives a negative elapsed time.
            val liveElapsedMs = (nowMs - tripStartTimeMs).coerceAtLeast(0L)
            val activeBreakLiveMs = if (isOnBreak && activeBreakStartMs > 0) (nowMs - activeBreakStartMs).coerceAtLeast(0L) else 0L
            // Example: 60 min elapsed, 10 min of closed breaks and a 5-min running break give 15
            // min of breaks and 45 min of driving; breaks above the elapsed time are capped, so
            // driving never goes below zero.
            val totalBreaksMs = (completedBreaksTotalMs + activeBreakLiveMs).coerceIn(0L, liveElapsedMs)
            val pureDrivingMs = (liveElapsedMs - totalBreaksMs).coerceAtLeast(0L)

            val distKm = totalDistanceMeters / 1000.0

            // Requires 5 s of driving and 15 m of distance, and caps the result at 260; 3 km in
            // 180,000 ms (0.05 h) gives 60 km/h.
            val liveAvgDrivingSpd = if (pureDrivingMs >= 5_000L && totalDistanceMeters >= 15.0) {
                (distKm / (pureDrivingMs / 3_600_000.0)).toFloat().coerceIn(0f, 260f)
            } else 0f

            // Context may be null here and is passed on as is; null means no saved record.
            val liveEnergyCalc = resolveTripEnergyInfo(context, distKm, null)

            // Compares the rounded speed with >=, so 89.6 km/h against a limit of 90 counts as
            // speeding; it is never set during a break, and a limit of 0 or below turns it off.
            val isSpeedingNow = liveSpeedKmh.roundToInt() >= currentCfg.speedLimitKmh && !isOnBreak && currentCfg.speedLimitKmh > 0

            // Integer division truncates, so 119 s of continuous driving reports 1 minute.
            val liveContinuousDrivingMin = if (!isOnBreak && continuousDriveSegmentStartMs > 0L) {
                ((nowMs - continuousDriveSegmentStartMs) / 60_000L).toInt().coerceAtLeast(0)
            } else 0

            // Counts seconds only while the speed is below 3.2 km/h, not on a break, and a start
            // time is set.
            val pendingStationarySecCount = if (!isOnBreak && liveSpeedKmh < 3.2f && stationarySinceMs > 0L) {
                ((nowMs - stationarySinceMs) / 1000L).toInt().coerceAtLeast(0)
            } else 0

            // Thin the route to roughly 180 points, always keeping the last one
            val routePointsJsonArr = JSONArray()
            val maxPathPoints = 180
            // Integer division, so the output can be nearly twice the target: 500 points give
            // stride 2, which emits indices 0 to 498 (250 points) plus the last point, 251 in all;
            // 359 points give stride 1 and every point.
            val sampleStride = Math.max(1, activeRoutePoints.size / maxPathPoints)
            for (i in activeRoutePoints.indices step sampleStride) {
                routePointsJsonArr.put(activeRoutePoints[i].toJson())
            }
            // The last index is already present when (size - 1) divides by the stride; with one
            // point or none the loop has already produced the whole result, and an empty route
            // yields an empty array.
            if (activeRoutePoints.size > 1 && (activeRoutePoints.size - 1) % sampleStride != 0) {
                routePointsJsonArr.put(activeRoutePoints.last().toJson())
            }

            // Example: 12 minutes after the disconnect, 18 minutes remain, or 1080 s; once the
            // window has passed, the value stays at 0.
            val carExitCountdownRemainingSec = if (isCarExitPendingAutoSave && !isCarExitExtendedBreak && carExitDisconnectTimeMs > 0L) {
                val windowMs = 30 * 60_000L
                val left = windowMs - (nowMs - carExitDisconnectTimeMs)
                (left / 1000L).toInt().coerceAtLeast(0)
            } else 0

            JSONObject().apply {
                put("isRecording", true)
                put("tripId", activeTripId)
                put("isOnBreak", isOnBreak)
                put("isManualBreak", isManualBreakMode)
                put("isCarExitWait", isCarExitPendingAutoSave)
                put("isCarExitExtended", isCarExitExtendedBreak)
                put("carExitRemainingSec", carExitCountdownRemainingSec)
                // Empty string when no arrival time has been recorded.
                put("carExitArrivalClock", if (carExitArrivalTimeMs > 0L) formatTimeHm(carExitArrivalTimeMs) else "")
                put("startTimeFormatted", formatTimeHm(tripStartTimeMs))
                put("startLocation", startLocationLabel)
                put("currentLocation", currentLocationLabel)
                if (!currentLat.isNaN() && !currentLon.isNaN()) {
                    put("currentLat", currentLat)
                    put("currentLon", currentLon)
                }
                put("gpsAccuracyMeters", currentGpsAccuracyMeters.roundToInt())
                put("distanceKm", (distKm * 100.0).roundToInt() / 100.0)
                put("distanceFormatted", formatKm(distKm))
                put("liveSpeedKmh", liveSpeedKmh.roundToInt())
                put("speedLimitKmh", currentCfg.speedLimitKmh)
                put("isSpeedLimitExceeded", isSpeedingNow)
                put("maxSpeedKmh", maxSpeedKmh.roundToInt())
                put("avgDrivingSpeedKmh", liveAvgDrivingSpd.roundToInt())
                put("elapsedMs", liveElapsedMs)
                put("elapsedFormatted", formatDurationHms(liveElapsedMs))
                put("netDrivingMs", pureDrivingMs)
                put("netDrivingFormatted", formatDurationHms(pureDrivingMs))
                put("totalBreakMs", totalBreaksMs)
                put("totalBreakFormatted", formatDurationHms(totalBreaksMs))
                put("currentBreakFormatted", formatDurationHms(activeBreakLiveMs))
                // Closed breaks plus the running one, if any.
                put("breakCount", activeBreaks.size + (if (isOnBreak) 1 else 0))
                put("continuousDriveMin", liveContinuousDrivingMin)
                put("hasEnergyCalc", liveEnergyCalc.hasCalc)
                put("energySummaryFormatted", liveEnergyCalc.summaryFormatted)
                put("estimatedEnergyFormatted", liveEnergyCalc.usedFormatted)
                put("estimatedCostFormatted", liveEnergyCalc.costFormatted)
                put("pendingStationarySec", pendingStationarySecCount)
                // Wrapped into a new JSONArray while the lock is still held.
                put("waypoints", JSONArray(activeWaypoints))
                put("routePoints", routePointsJsonArr)
            }
        }
    }

    /**
     * Starts from the record's own toJson() and adds formatted strings and computed energy fields,
     * so the UI gets raw and display values in one object, share text included.
     */
    private fun buildCompletedTripUiJson(context: Context, t: CompletedTripRecord): JSONObject {
        val eCalc = resolveTripEnergyInfo(context, t.totalDistanceKm, t)
        return t.toJson().apply {
            put("dateFormatted", formatDateTurkish(t.startTimeMs))
            put("startClock", formatTimeHm(t.startTimeMs))
            put("endClock", formatTimeHm(t.endTimeMs))
            put("distanceFormatted", formatKm(t.totalDistanceKm))
            put("netDrivingFormatted", formatDurationShort(t.netDrivingDurationMs))
            put("totalElapsedFormatted", formatDurationShort(t.totalElapsedMs))
            // A trip with no breaks gets a fixed label instead of a formatted zero.
            put("totalBreakFormatted", if (t.totalBreakDurationMs > 0L) formatDurationShort(t.totalBreakDurationMs) else "Mola Yok")
            put("maxSpeedInt", t.maxSpeedKmh.roundToInt())
            put("avgDrivingSpeedInt", t.avgDrivingSpeedKmh.roundToInt())
            put("avgOverallSpeedInt", t.avgOverallSpeedKmh.roundToInt())
            put("hasEnergyCalc", eCalc.hasCalc)
            put("energySummaryFormatted", eCalc.summaryFormatted)
            put("estimatedEnergyFormatted", eCalc.usedFormatted)
            put("estimatedCostFormatted", eCalc.costFormatted)
            put("computedEnergyUsed", eCalc.usedAmount)
            put("computedCostTl", eCalc.costTl)
            put("computedEnergyUnit", eCalc.unitShort)
            put("shareText", buildShareTextForTrip(t, context))
            
            val breaksArr = JSONArray()
            // Each break gets a start-end clock range and a short duration next to its raw fields.
            t.breaks.forEach { b ->
                breaksArr.put(b.toJson().apply {
                    put("clockRange", "${formatTimeHm(b.startTimeMs)} - ${formatTimeHm(b.endTimeMs)}")
                    put("durationFormatted", formatDurationShort(b.durationMs))
                })
            }
            put("breaksUi", breaksArr)
        }
    }

    /**
     * Lines for the note, the route and energy appear only when their data exists. trim() drops
     * the newline left by the last appendLine.
     */
    fun buildShareTextForTrip(t: CompletedTripRecord, context: Context? = appContextRef): String {
        val eCalc = resolveTripEnergyInfo(context, t.totalDistanceKm, t)
        return buildString {
            appendLine("🚗 *SENSEY'S AUTO — SÜRÜŞ & SEYAHAT RAPORU*")
            appendLine("📅 Tarih: ${formatDateTurkish(t.startTimeMs)} (${formatTimeHm(t.startTimeMs)} ➔ ${formatTimeHm(t.endTimeMs)})")
            if (t.customNote.isNotBlank()) appendLine("📝 Not: ${t.customNote}")
            appendLine("🟢 Kalkış: ${t.startLocation}")
            appendLine("🏁 Varış: ${t.endLocation}")
            // The route line appears only when there are three or more waypoints.
            if (t.routeWaypoints.size > 2) {
                appendLine("🗺️ Güzergah: ${t.routeWaypoints.joinToString(" ➔ ")}")
            }
            appendLine("━━━━━━━━━━━━━━━━━━━━")
            appendLine("🛣️ Yapılan Yol: ${formatKm(t.totalDistanceKm)} km")
            appendLine("⏱️ Net Sürüş Süresi: ${formatDurationShort(t.netDrivingDurationMs)}")
            val breaksText = if (t.totalBreakDurationMs > 0L) "${formatDurationShort(t.totalBreakDurationMs)} (${t.breakCount} mola)" else "Mola verilmedi"
            appendLine("☕ Mola Süresi: $breaksText")
            appendLine("🕒 Toplam Seyahat: ${formatDurationShort(t.totalElapsedMs)}")
            appendLine("🚀 En Yüksek Hız: ${t.maxSpeedKmh.roundToInt()} km/s${if (t.maxSpeedLocation.isNotBlank()) " (${t.maxSpeedLocation})" else ""}")
            appendLine("📊 Ortalama Hız (Net): ${t.avgDrivingSpeedKmh.roundToInt()} km/s")
            
            if (eCalc.hasCalc) {
                // Any energyType other than "ev" gets the fuel label.
                val typeLabel = if (eCalc.energyType == "ev") "Tahmini Enerji" else "Tahmini Yakıt"
                val costStr = if (eCalc.costFormatted.isNotEmpty()) " (~${eCalc.costFormatted})" else ""
                appendLine("${eCalc.iconEmoji} $typeLabel: ${eCalc.usedFormatted}$costStr")
            }
        }.trim()
    }

    /**
     * Does nothing when findTripById finds no trip. The text is built with the default
     * appContextRef, not with the context passed in.
     */
    fun shareTripAsText(context: Context, tripId: String) {
        val r = findTripById(context, tripId) ?: return
        val body = buildShareTextForTrip(r)
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Sensey's Auto Sürüş Raporu — ${r.startLocation} ➔ ${r.endLocation}")
            putExtra(Intent.EXTRA_TEXT, body)
        }
        val chooser = Intent.createChooser(sendIntent, "Sürüş Raporunu Paylaş")
        launchChooserFromAnyContext(context, chooser)
    }

    /**
     * The trip lookup runs on the calling thread; drawing, writing the PNG and starting the
     * chooser all run on ioExecutor. Any Exception there switches to shareTripAsText, so the user
     * still gets a share.
     */
    fun shareTripAsVisualCard(context: Context, tripId: String) {
        val appCtx = context.applicationContext
        val r = findTripById(appCtx, tripId) ?: return

        ioExecutor.execute {
            try {
                // Fixed pixel size; every coordinate below is an absolute pixel position with a
                // 44-px side margin.
                val w = 600
                val h = 520
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)

                val bgPaint = Paint().apply { color = Color.parseColor("#111827") }
                canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), bgPaint)

                val brandPaint = Paint().apply {
                    color = Color.parseColor("#5A86C6")
                    textSize = 24f
                    isFakeBoldText = true
                    letterSpacing = 0.1f
                }
                canvas.drawText("🚗 SENSEY'S AUTO", 44f, 56f, brandPaint)

                val datePaint = Paint().apply {
                    color = Color.parseColor("#9CA3AF")
                    textSize = 14f
                }
                canvas.drawText("${formatDateTurkish(r.startTimeMs)} • ${formatTimeHm(r.startTimeMs)} ➔ ${formatTimeHm(r.endTimeMs)}", 44f, 82f, datePaint)

                // Thin divider between the header and the locations; a second one at y=256 sits
                // above the stats.
                canvas.drawLine(44f, 106f, w - 44f, 106f, Paint().apply { color = Color.parseColor("#374151"); strokeWidth = 1f })

                val locPaintTitle = Paint().apply {
                    color = Color.parseColor("#E5E7EB")
                    textSize = 18f
                    isFakeBoldText = true
                }
                val locPaintAddress = Paint().apply {
                    color = Color.parseColor("#D1D5DB")
                    textSize = 14f
                }

                canvas.drawText("🟢", 44f, 150f, Paint().apply { textSize = 16f })
                // The same location string is drawn twice, bold and cut to 52 characters, then
                // plain and cut to 64.
                canvas.drawText(r.startLocation.take(52), 72f, 150f, locPaintTitle)
                canvas.drawText(r.startLocation.take(64), 72f, 172f, locPaintAddress)

                canvas.drawText("🏁", 44f, 208f, Paint().apply { textSize = 16f })
                canvas.drawText(r.endLocation.take(52), 72f, 208f, locPaintTitle)
                canvas.drawText(r.endLocation.take(64), 72f, 230f, locPaintAddress)

                canvas.drawLine(44f, 256f, w - 44f, 256f, Paint().apply { color = Color.parseColor("#374151"); strokeWidth = 1f })

                // Two-column stats grid
                val colW = (w - 88) / 2f
                // colW is (600 - 88) / 2 = 256, so the right column starts at x = 300, and the
                // rows sit at y = 294, 354 and 414.
                val summaryY = 294f

                val keyPaint = Paint().apply {
                    color = Color.parseColor("#9CA3AF")
                    textSize = 13f
                }
                val valPaint = Paint().apply {
                    color = Color.WHITE
                    textSize = 16f
                    isFakeBoldText = true
                }

                fun drawStatCell(x: Float, y: Float, label: String, value: String) {
                    canvas.drawText(label, x, y, keyPaint)
                    canvas.drawText(value, x, y + 22f, valPaint)
                }

                drawStatCell(44f, summaryY, "Yapılan Net Yol", "${formatKm(r.totalDistanceKm)} km")
                drawStatCell(44f + colW, summaryY, "Net Sürüş Süresi", formatDurationShort(r.netDrivingDurationMs))

                drawStatCell(44f, summaryY + 60f, "Toplam Mola Süresi", if (r.totalBreakDurationMs > 0L) formatDurationShort(r.totalBreakDurationMs) else "Sıfır Mola")
                drawStatCell(44f + colW, summaryY + 60f, "Aradan Geçen Zaman", formatDurationShort(r.totalElapsedMs))

                drawStatCell(44f, summaryY + 120f, "En Yüksek Hız", "${r.maxSpeedKmh.roundToInt()} km/s")
                drawStatCell(44f + colW, summaryY + 120f, "Ortalama Hız", "${r.avgDrivingSpeedKmh.roundToInt()} km/s")

                val eCalc = resolveTripEnergyInfo(appCtx, r.totalDistanceKm, r)
                // The energy box is drawn only when a calculation exists; otherwise the card ends
                // after the stats grid.
                if (eCalc.hasCalc) {
                    val unitName = if (eCalc.energyType == "ev") "Tahmini Enerji" else "Tahmini Yakıt"
                    val priceStr = if (eCalc.costFormatted.isNotEmpty()) " (~${eCalc.costFormatted})" else ""
                    
                    val eBoxPaint = Paint().apply {
                        color = Color.parseColor("#1F2937")
                        style = Paint.Style.FILL
                    }
                    canvas.drawRect(44f, summaryY + 190f, w - 44f, summaryY + 250f, eBoxPaint)

                    val eHeaderPaint = Paint().apply {
                        color = Color.parseColor("#A855F7")
                        textSize = 14f
                        isFakeBoldText = true
                    }
                    canvas.drawText("Sürüş Ekonomisi Değerlendirmesi", 60f, summaryY + 214f, eHeaderPaint)

                    val eMainPaint = Paint().apply {
                        color = Color.WHITE
                        textSize = 15f
                    }
                    canvas.drawText("$unitName: ${eCalc.usedFormatted}$priceStr", 60f, summaryY + 236f, eMainPaint)
                }

                val fileDir = File(appCtx.cacheDir, "trip_reports")
                fileDir.mkdirs()
                // One file per trip id, so sharing the same trip again overwrites its earlier PNG.
                val fileName = "Sensey_Report_${r.id}.png"
                val shareFile = File(fileDir, fileName)

                FileOutputStream(shareFile).use { fos ->
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
                }
                // The pixels are already written to the file, so the bitmap memory is released
                // right away.
                bmp.recycle()

                // getUriForFile throws IllegalArgumentException when no provider with this
                // authority covers the directory, and that lands in the catch below.
                val fileUri = androidx.core.content.FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    shareFile
                )

                // The read grant together with ClipData lets the receiving app open the content
                // URI; NEW_TASK is set because the start may come from a context that is not an
                // Activity.
                val shareExtras = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, fileUri)
                    putExtra(Intent.EXTRA_TEXT, buildShareTextForTrip(r, appCtx))
                    putExtra(Intent.EXTRA_SUBJECT, "Sensey's Auto Sürüş Raporu Görsel Kartı")
                    clipData = android.content.ClipData.newRawUri("Report Image", fileUri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                val chooser = Intent.createChooser(shareExtras, "Sürüş Kartını Paylaş")
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Started directly from the worker thread; a failure here also falls through to
                // the text share.
                context.startActivity(chooser)

            } catch (e: Exception) {
                // Fall back to sharing the plain text report
                shareTripAsText(appCtx, tripId)
            }
        }
    }
}
