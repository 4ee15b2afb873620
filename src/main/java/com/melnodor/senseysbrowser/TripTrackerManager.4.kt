/*
 * Tracks an active trip from Android location fixes. A location listener feeds each fix into
 * processLocationSample, which filters by accuracy, derives a speed, manages speed alerts and
 * automatic or manual breaks, adds up distance and route points, and saves periodic checkpoints.
 * All mutable trip state lives in this singleton and is changed under stateLock, while reverse
 * geocoding runs on geocodeExecutor and writes its result back under the same lock. Fixes are
 * dropped whenever isTripActive is false, so listeners only produce data while a trip is active.
 * checkAutoBreakByTimer covers the case where fixes stop arriving, opening an automatic break from
 * the last live speed and stationary start time.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object TripTrackerManager {

    /**
     * Listener registration and Toasts are posted here so they run on the main looper whatever
     * thread calls in.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Geocoding calls block, so they run on this pool and never inside stateLock.
     */
    private val geocodeExecutor: ExecutorService = Executors.newCachedThreadPool()
    private val stateLock = Any()

    private var activeLocationListener: LocationListener? = null
    @Volatile
    private var isTripActive: Boolean = false
    @Volatile
    private var isOnBreak: Boolean = false
    @Volatile
    private var isManualBreakMode: Boolean = false
    /**
     * While set, each sample only zeroes the live speed and changes nothing else.
     */
    private var isCarExitPendingAutoSave: Boolean = false
    private var wasConnectedToCarDuringTrip: Boolean = false

    private var startLat: Double = Double.NaN
    private var startLon: Double = Double.NaN
    private var currentLat: Double = Double.NaN
    private var currentLon: Double = Double.NaN
    /**
     * Placeholder label; peak-speed labelling ignores any label containing the placeholder words.
     */
    private var currentLocationLabel: String = "GPS Bekleniyor..."

    private var totalDistanceMeters: Double = 0.0
    private var liveSpeedKmh: Float = 0f
    private var maxSpeedKmh: Float = 0f
    private var maxSpeedLocationLabel: String = ""
    private var lastMaxSpeedGeocodedVal: Float = 0f
    /**
     * Stays -1 until the first fix is processed.
     */
    private var currentGpsAccuracyMeters: Float = -1f

    /**
     * Anchor for distance accumulation; it only moves when a sample passes the movement and jump
     * checks, so after a rejected jump the next fix is measured from the older point.
     */
    private var lastAcceptedLoc: Location? = null
    private var lastAcceptedTimeMs: Long = 0L
    /**
     * Start time of the current stationary period; an automatic break is backdated to it.
     */
    private var stationarySinceMs: Long = 0L
    private var stationaryAnchorLat: Double = Double.NaN
    private var stationaryAnchorLon: Double = Double.NaN
    private var activeBreakLat: Double = Double.NaN
    private var activeBreakLon: Double = Double.NaN
    /**
     * Consecutive qualifying moving samples during a manual break; any sample that does not
     * qualify resets it.
     */
    private var manualBreakMovingCount: Int = 0

    private var lastWaypointGeocodedLoc: Location? = null
    private var lastWaypointGeocodeTimeMs: Long = 0L
    private var lastSpeedAlertBeepMs: Long = 0L
    private var lastCheckpointSaveMs: Long = 0L
    /**
     * Previous plausible speed, used to reject sudden jumps to a new maximum above 75 km/h.
     */
    private var prevValidSpeedKmh: Float = 0f
    /**
     * Set when the limit is reached so the beep fires once per crossing, not on every sample.
     */
    private var isSpeedAlertLatched: Boolean = false

    private val activeRoutePoints: MutableList<TripPoint> = mutableListOf()

    private fun startGpsListeners(appCtx: Context) {
        // Removing any previous listener first keeps repeated starts from registering duplicates.
        stopGpsListeners(appCtx)
        if (!SmartWeatherHelper.hasLocationPermission(appCtx)) return
        val lm = appCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        try {
            val providers = listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            var bestInitial: Location? = null
            val now = System.currentTimeMillis()
            for (p in providers) {
                val loc = runCatching { lm.getLastKnownLocation(p) }.getOrNull() ?: continue
                val age = now - loc.time
                // Only fixes at most 90 s old and within 65 m qualify, and the most accurate wins;
                // e.g. a fused fix at 30 m beats a GPS fix at 40 m.
                if (age <= 90_000L && loc.accuracy <= 65f && (bestInitial == null || loc.accuracy < bestInitial.accuracy)) {
                    bestInitial = loc
                }
            }
            // A seed only sets the start point, because processLocationSample returns right after
            // the first-fix block for seeds, so no speed or distance comes from it.
            bestInitial?.let { processLocationSample(appCtx, it, isInitialSeed = true) }
        } catch (_: Exception) {
        }
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) = processLocationSample(appCtx, location, false)
            override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        activeLocationListener = listener
        mainHandler.post {
            try {
                // GPS is requested at 1 s when enabled; on API 31+ fused is also requested at 1.5
                // s and the early return skips network; otherwise network at 2.5 s is added. GPS
                // and fused can therefore both feed the same listener.
                if (runCatching { lm.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)) {
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, listener, Looper.getMainLooper())
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (runCatching { lm.isProviderEnabled(LocationManager.FUSED_PROVIDER) }.getOrDefault(false)) {
                        lm.requestLocationUpdates(LocationManager.FUSED_PROVIDER, 1_500L, 0f, listener, Looper.getMainLooper())
                        return@post
                    }
                }
                if (runCatching { lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)) {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2_500L, 0f, listener, Looper.getMainLooper())
                }
            } catch (_: SecurityException) {
            } catch (_: Throwable) {
            }
        }
    }

    private fun stopGpsListeners(appCtx: Context) {
        // Clearing the field before removeUpdates means a second stop call does nothing.
        val listener = activeLocationListener ?: return
        activeLocationListener = null
        try { (appCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.removeUpdates(listener) } catch (_: Exception) {}
    }

    /**
     * Returns meters as a Float from the platform's distanceBetween.
     */
    private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val out = FloatArray(1)
        Location.distanceBetween(lat1, lon1, lat2, lon2, out)
        return out[0]
    }

    private fun processLocationSample(appCtx: Context, loc: Location, isInitialSeed: Boolean) {
        if (!isTripActive) return
        val now = System.currentTimeMillis()
        // Fixes without accuracy count as 25 m, which passes the 55 m gate and the 30 m
        // device-speed gate but not the 24 m peak-speed or 20 m computed-speed gates.
        val acc = if (loc.hasAccuracy()) loc.accuracy else 25f
        if (acc > 55f && !isInitialSeed) return
        // These flags carry work out of the lock so geocoding and notifying run after it is
        // released.
        var needResolveStartPlace = false
        var needResolveWaypoint = false
        var needResolvePeakSpeedPlace = false
        // Captured before the lock so the async geocoders use this sample's position even if state
        // changes meanwhile.
        val latForGeocode = loc.latitude
        val lonForGeocode = loc.longitude
        synchronized(stateLock) {
            // Checked again under the lock because the trip may have stopped since the unlocked
            // check; this return also skips geocoding and the notification.
            if (!isTripActive) return
            // Bu bloktan erken çıkış yalnızca örnek işlemeyi bitirir; adres çözümleme ve bildirim yine çalışır.
            run sample@{
                if (isCarExitPendingAutoSave) {
                    liveSpeedKmh = 0f
                    return@sample
                }
                // Yolculuk sırasında araç/bluetooth bağlantısı görüldüyse işaretle.
                if (WelcomeVoiceManager.isCarOrBluetoothActive(appCtx)) {
                    wasConnectedToCarDuringTrip = true
                }
                currentGpsAccuracyMeters = acc
                currentLat = loc.latitude
                currentLon = loc.longitude
                // First fix of the trip: the start, the stationary anchor, the distance anchor and
                // the waypoint anchor all take this position, and the route starts with a
                // zero-speed point.
                if (startLat.isNaN() || startLon.isNaN()) {
                    startLat = loc.latitude
                    startLon = loc.longitude
                    stationaryAnchorLat = loc.latitude
                    stationaryAnchorLon = loc.longitude
                    stationarySinceMs = now
                    lastAcceptedLoc = loc
                    lastAcceptedTimeMs = now
                    lastWaypointGeocodedLoc = loc
                    lastWaypointGeocodeTimeMs = now
                    activeRoutePoints.add(TripPoint(loc.latitude, loc.longitude, 0f, now))
                    needResolveStartPlace = true
                }
                if (isInitialSeed) return@sample
                val prev = lastAcceptedLoc
                // Gap since the last accepted fix in seconds, at least 0.001 s, or 0 when there is
                // none, which rules out the computed branch. Device speed is in m/s, e.g. 25 m/s ×
                // 3.6 = 90 km/h; the fallback turns 50 m over 2 s into the same 90 km/h, but only
                // for gaps of 0.8 to 12 s at 20 m accuracy or better.
                val dtS = if (prev == null || lastAcceptedTimeMs <= 0L) 0.0 else ((now - lastAcceptedTimeMs).coerceAtLeast(1L)) / 1000.0
                // Cihaz hızı güvenilir değilse son kabul edilen konuma göre hız hesapla.
                var emaSpeedKmh = if (loc.hasSpeed() && acc <= 30f) {
                    (loc.speed * 3.6f).coerceAtLeast(0f)
                } else if (prev != null && dtS in 0.8..12.0 && acc <= 20f) {
                    (distanceMeters(prev.latitude, prev.longitude, loc.latitude, loc.longitude) / dtS * 3.6).toFloat()
                } else {
                    0f
                }
                // Under 2.4 km/h counts as standstill noise; over 265 km/h the previous live speed
                // is kept instead.
                if (emaSpeedKmh < 2.4f) emaSpeedKmh = 0f
                if (emaSpeedKmh > 265f) emaSpeedKmh = liveSpeedKmh
                liveSpeedKmh = emaSpeedKmh
                val tripCfg = getConfig(appCtx)
                // Hysteresis with a 4 km/h gap: with a 90 km/h limit the alert latches at 90 and
                // releases only at 86 or below, and the beep is also limited to once per 35 s. On
                // a break or with no limit set the latch is cleared.
                if (!isOnBreak && tripCfg.speedLimitKmh > 0) {
                    if (emaSpeedKmh >= tripCfg.speedLimitKmh) {
                        if (!isSpeedAlertLatched) {
                            isSpeedAlertLatched = true
                            if (tripCfg.speedAlertSound && (now - lastSpeedAlertBeepMs) >= 35_000L) {
                                lastSpeedAlertBeepMs = now
                                triggerSpeedLimitWarningBeep()
                            }
                        }
                    } else if (emaSpeedKmh <= (tripCfg.speedLimitKmh - 4).coerceAtLeast(0)) {
                        isSpeedAlertLatched = false
                    }
                } else {
                    isSpeedAlertLatched = false
                }
                // A new maximum needs 4 to 260 km/h at 24 m accuracy or better; above 75 km/h the
                // previous valid speed must be at least 58% of it, e.g. 150 km/h needs at least 87
                // km/h just before.
                if (!isOnBreak && emaSpeedKmh in 4f..260f && acc <= 24f) {
                    if ((emaSpeedKmh <= 75f || prevValidSpeedKmh >= emaSpeedKmh * 0.58f) && emaSpeedKmh > maxSpeedKmh) {
                        maxSpeedKmh = emaSpeedKmh
                        // The place is re-resolved only when the maximum rises 6 km/h past the
                        // last resolved value, e.g. after 100, a new maximum of 105 keeps the
                        // label and 106 requests a new one.
                        if (maxSpeedLocationLabel.isEmpty() || (maxSpeedKmh - lastMaxSpeedGeocodedVal) >= 6f) {
                            lastMaxSpeedGeocodedVal = maxSpeedKmh
                            maxSpeedLocationLabel = currentLocationLabel.takeIf { !it.contains("Bekleniyor") && !it.contains("Alınıyor") } ?: ""
                            needResolvePeakSpeedPlace = true
                        }
                    }
                    prevValidSpeedKmh = emaSpeedKmh
                } else if (emaSpeedKmh < 5f) {
                    // Below 5 km/h the reference follows the speed even when the sample was
                    // excluded above, so after stopping a fast jump is compared against a low
                    // value.
                    prevValidSpeedKmh = emaSpeedKmh
                }
                if (isOnBreak) {
                    // With no stored break point the current fix is the reference, so breakDist is
                    // 0.
                    val refLat = if (!activeBreakLat.isNaN()) activeBreakLat else loc.latitude
                    val refLon = if (!activeBreakLon.isNaN()) activeBreakLon else loc.longitude
                    val breakDist = distanceMeters(refLat, refLon, loc.latitude, loc.longitude)
                    if (isManualBreakMode) {
                        // Manuel molada otomatik açılışa dokunma; sadece belirgin hareket varsa devam kaydı başlat.
                        if (emaSpeedKmh >= 22f && breakDist >= 160f) {
                            // A manual break ends only after 3 consecutive samples at 22 km/h or
                            // more and at least 160 m from the break point.
                            manualBreakMovingCount++
                            if (manualBreakMovingCount >= 3) {
                                exitBreakLocked(now)
                                // Re-anchoring at the current fix keeps distance covered during
                                // the break out of the trip total and restarts the stationary
                                // timer.
                                stationaryAnchorLat = loc.latitude
                                stationaryAnchorLon = loc.longitude
                                stationarySinceMs = now
                                lastAcceptedLoc = loc
                                lastAcceptedTimeMs = now
                                mainHandler.post { Toast.makeText(appCtx, "🚗 Sürüş algılandı, mola tamamlanıp kayda devam edildi.", Toast.LENGTH_SHORT).show() }
                            }
                        } else {
                            manualBreakMovingCount = 0
                        }
                    } else {
                        // AUTO mola sürüşü kaçırmasın: düşük hız ama anlamlı hareket de yakala.
                        if (emaSpeedKmh >= 6.5f || breakDist >= 50f) {
                            // An automatic break ends on either 6.5 km/h or 50 m of drift, so slow
                            // moving-off is still caught.
                            exitBreakLocked(now)
                            stationaryAnchorLat = loc.latitude
                            stationaryAnchorLon = loc.longitude
                            stationarySinceMs = now
                            lastAcceptedLoc = loc
                            lastAcceptedTimeMs = now
                        }
                    }
                    // Still on break: speed shows 0, and distance, route points and the checkpoint
                    // are skipped.
                    if (isOnBreak) {
                        liveSpeedKmh = 0f
                        return@sample
                    }
                } else {
                    // Dur-kalk ve uzun süre yavaş trafikte de yoldan düşmeyelim.
                    // Sadece düşük hız olması yolculuğu direkt break'e sokmasın; uzun süre anlamlı hareket yoksa mola aç.
                    if (stationaryAnchorLat.isNaN() || stationaryAnchorLon.isNaN()) {
                        stationaryAnchorLat = loc.latitude
                        stationaryAnchorLon = loc.longitude
                        stationarySinceMs = now
                    } else {
                        // Speed of 4.5 km/h or drift of 36 m from the anchor restarts the
                        // stationary timer; otherwise after 180 s below 3.2 km/h an automatic
                        // break opens, backdated to stationarySinceMs.
                        val driftFromAnchor = distanceMeters(stationaryAnchorLat, stationaryAnchorLon, loc.latitude, loc.longitude)
                        val trafficCreepDetected = (emaSpeedKmh >= 4.5f) || (driftFromAnchor >= 36f)
                        if (trafficCreepDetected) {
                            stationaryAnchorLat = loc.latitude
                            stationaryAnchorLon = loc.longitude
                            stationarySinceMs = now
                        } else if ((now - stationarySinceMs) >= 180_000L && emaSpeedKmh < 3.2f && driftFromAnchor < 36f) {
                            enterBreakLocked(appCtx, stationarySinceMs, isManual = false)
                            liveSpeedKmh = 0f
                            return@sample
                        }
                    }
                }
                val last = lastAcceptedLoc
                if (last != null) {
                    val movedDist = distanceMeters(last.latitude, last.longitude, loc.latitude, loc.longitude)
                    // The threshold grows with inaccuracy: 20 m accuracy needs 8.4 m of movement,
                    // and anything better than about 14.3 m needs the 6 m floor.
                    val minMoveM = maxOf(6f, acc * 0.42f)
                    // GPS zıplama koruması: olağanüstü hesap hızlarını yoksay; sonraki örnekte tekrar değerlendir.
                    val calculatedSpeedKmh = (movedDist / ((now - lastAcceptedTimeMs) / 1000.0).coerceAtLeast(0.2)) * 3.6
                    // The 0.2 s floor keeps a near-zero gap from producing a huge speed; a step
                    // implying over 275 km/h is ignored and lastAcceptedLoc stays put.
                    if (movedDist >= minMoveM && calculatedSpeedKmh <= 275.0) {
                        totalDistanceMeters += movedDist
                        lastAcceptedLoc = loc
                        lastAcceptedTimeMs = now
                        val prevPoint = activeRoutePoints.lastOrNull()
                        val fromPrevRoute = prevPoint?.let { distanceMeters(it.lat, it.lon, loc.latitude, loc.longitude) } ?: Float.MAX_VALUE
                        // Route points are kept at least 35 m apart before compaction.
                        if (fromPrevRoute >= 35f) {
                            activeRoutePoints.add(TripPoint(loc.latitude, loc.longitude, emaSpeedKmh, now))
                            compactRoutePointsIfNeededLocked()
                        }
                        val fromWpGeo = lastWaypointGeocodedLoc?.let { distanceMeters(it.latitude, it.longitude, loc.latitude, loc.longitude) } ?: Float.MAX_VALUE
                        // A waypoint name is requested only after 4.2 km and 40 s since the last
                        // one.
                        if (fromWpGeo >= 4_200f && (now - lastWaypointGeocodeTimeMs) >= 40_000L) {
                            lastWaypointGeocodedLoc = loc
                            lastWaypointGeocodeTimeMs = now
                            needResolveWaypoint = true
                        }
                    }
                } else {
                    lastAcceptedLoc = loc
                    lastAcceptedTimeMs = now
                }
                // A checkpoint is saved at most once every 20 s of processed samples.
                if ((now - lastCheckpointSaveMs) >= 20_000L) {
                    lastCheckpointSaveMs = now
                    saveActiveCheckpointAsync(appCtx)
                }
            }
        }
        // When both are flagged only the start place is resolved.
        if (needResolveStartPlace) resolveStartAndCurrentAsync(appCtx, latForGeocode, lonForGeocode)
        else if (needResolveWaypoint) resolveWaypointAsync(appCtx, latForGeocode, lonForGeocode)
        if (needResolvePeakSpeedPlace) {
            geocodeExecutor.execute {
                try {
                    val speedPoint = SmartWeatherHelper.resolvePlaceNameForTripBlocking(appCtx, latForGeocode, lonForGeocode)
                    synchronized(stateLock) {
                        // The label is written only if the trip is still active and the name is
                        // not blank, so a late result cannot change a finished trip.
                        if (isTripActive && speedPoint.isNotBlank()) maxSpeedLocationLabel = speedPoint
                    }
                } catch (_: Exception) {
                }
            }
        }
        // Runs even when the sample block exited early, e.g. during a pending car-exit save or a
        // break.
        notifyStateChanged()
    }

    private fun checkAutoBreakByTimer(appCtx: Context) {
        val now = System.currentTimeMillis()
        var triggeredAutoBreak = false
        synchronized(stateLock) {
            if (!isTripActive || isOnBreak) return
            // GPS sinyali kesilse bile düşük hızda kalınmışsa zamanlanmış otomatik mola çalışsın.
            if (!stationaryAnchorLat.isNaN() && liveSpeedKmh < 3.2f && stationarySinceMs > 0L && (now - stationarySinceMs) >= 180_000L) {
                enterBreakLocked(appCtx, stationarySinceMs, isManual = false)
                liveSpeedKmh = 0f
                triggeredAutoBreak = true
            }
        }
        // The checkpoint save and the forced notification run after the lock is released, as in
        // processLocationSample.
        if (triggeredAutoBreak) {
            saveActiveCheckpointAsync(appCtx)
            syncForegroundNotificationIfNeeded(appCtx, force = true)
        }
    }
}
