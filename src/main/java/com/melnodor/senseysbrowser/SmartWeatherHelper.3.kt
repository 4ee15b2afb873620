/*
 * Picks coordinates for weather lookups and keeps them in the "senseys_smart_weather_prefs" shared
 * preferences. Two resolvers walk a fixed priority order: manual city, device location, saved GPS
 * fix, IP result, cached weather position, then hard-coded coordinates. The fast resolver reads
 * only stored or last-known data, while the blocking one may try a permission grant, wait for an
 * active fix, geocode and do an IP lookup. The first active fix from
 * requestFreshDeviceLocationBlocking is also handed once to handleAsyncLateLocationArrival on
 * bgExecutor, which stores it through persistGpsLocation and may refetch weather, so fixes
 * arriving after a caller stopped waiting still reach later calls.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object SmartWeatherHelper {

    /**
     * Cached pool shared by weather fetches, getCurrentLocation callbacks and late-fix handling,
     * so one of these tasks blocking does not stall the others.
     */
    private val bgExecutor = Executors.newCachedThreadPool()

    /**
     * Bounded wait for a forced-network refresh. Nothing is returned: the caller only gets up to
     * maxWaitMs of blocking, and the background task keeps running after a timeout.
     */
    fun fetchFreshWeatherQuick(context: Context, maxWaitMs: Long) {
        val appCtx = context.applicationContext
        val latch = CountDownLatch(1)
        bgExecutor.execute {
            try {
                // Any exception is swallowed so the finally block still releases the waiting
                // caller early instead of leaving it to time out.
                fetchWeatherBlocking(appCtx, forceNetwork = true)
            } catch (_: Exception) {
            } finally {
                latch.countDown()
            }
        }

        try {
            // The boolean result is ignored: timeout and completion look the same to the caller.
            // An interrupt also just ends the wait early.
            latch.await(maxWaitMs, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
        }
    }

    private fun distanceMetersBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val result = FloatArray(1)
        // distanceBetween writes the distance in metres into result[0], which is why a one-element
        // array is passed.
        Location.distanceBetween(lat1, lon1, lat2, lon2, result)
        return result[0]
    }
    /**
     * Returns false whenever the device position can't be read (no permission, no LocationManager,
     * no last-known fix). It returns true when no cached weather position exists, because the NaN
     * defaults mark the keys as missing.
     */
    private fun hasDeviceMovedFromCachedWeatherQuick(appCtx: Context): Boolean {
        val hasPerm = hasLocationPermission(appCtx)
        if (!hasPerm) return false

        val prefs = appCtx.getSharedPreferences("senseys_smart_weather_prefs", Context.MODE_PRIVATE)
        val cLat = prefs.getFloat("cached_weather_lat", Float.NaN)
        val cLon = prefs.getFloat("cached_weather_lon", Float.NaN)
        if (cLat.isNaN() || cLon.isNaN()) return true

        val lm = appCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        val quickLoc = getBestLastKnownLocation(lm) ?: return false

        val distanceMeters = distanceMetersBetween(
            quickLoc.latitude,
            quickLoc.longitude,
            cLat.toDouble(),
            cLon.toDouble()
        )
        // The 2.5 km threshold matches the one handleAsyncLateLocationArrival uses to decide that
        // cached weather no longer fits the device position.
        return distanceMeters >= 2_500f
    }

    /**
     * Compares the last-known fix of each provider against the best so far. A linked set keeps the
     * query order fixed, so on ties the earlier provider stays.
     */
    private fun getBestLastKnownLocation(lm: LocationManager): Location? {
        val providers = linkedSetOf<String>()
        providers += LocationManager.FUSED_PROVIDER
        providers += LocationManager.GPS_PROVIDER
        providers += LocationManager.NETWORK_PROVIDER
        providers += LocationManager.PASSIVE_PROVIDER

        var bestLoc: Location? = null
        val now = System.currentTimeMillis()
        for (p in providers) {
            val l = try {
                // A provider that throws, for example when it is unknown or not permitted, is
                // skipped the same way as one with no fix.
                lm.getLastKnownLocation(p)
            } catch (_: Exception) {
                null
            } ?: continue
            if (bestLoc == null) {
                bestLoc = l
                continue
            }
            val dt = l.time - bestLoc.time
            val newerSignificantly = dt > 90_000L
            val olderSignificantly = dt < -90_000L
            val l_acc = l.accuracy
            val best_acc = bestLoc.accuracy
            // Accuracy below 0.1 m, including 0 (no accuracy reported), never counts as better.
            // For example, best accuracy 20 m and candidate 10 m qualifies, but only if the
            // candidate is not more than 90 s older.
            val betterAccuracy = l_acc >= 0.1f && l_acc <= best_acc
            val best_age = now - bestLoc.time
            val freshnessGap = 1_800_000L
            val bestIsStale = best_age > freshnessGap
            // Rules traced: a candidate 100 s newer wins outright. One 30 s older with better
            // accuracy also wins. When the current best is over 30 min old, any strictly newer fix
            // wins even with worse accuracy.
            if (newerSignificantly || (!olderSignificantly && betterAccuracy) || (bestIsStale && l.time > bestLoc.time)) {
                bestLoc = l
            }
        }
        return bestLoc
    }

    /**
     * Never waits for a fix, geocodes or goes to the network itself, so it suits callers that need
     * an answer at once; labels come only from stored values or placeholders.
     */
    private fun resolveTargetCoordinatesFast(appCtx: Context): ResolvedLocation {
        val prefs = appCtx.getSharedPreferences("senseys_smart_weather_prefs", Context.MODE_PRIVATE)

        // --- LAYER 1: MANUAL OVERRIDE (Highest Priority) ---
        if (getLocationMode(appCtx) == "manual") {
            val mLat = prefs.getFloat("manual_city_lat", Float.NaN)
            val mLon = prefs.getFloat("manual_city_lon", Float.NaN)
            val mCity = prefs.getString("manual_city_name", null)
            if (!mLat.isNaN() && !mLon.isNaN() && !mCity.isNullOrBlank()) {
                // Manual mode needs all three stored values; if any is missing, resolution falls
                // through to the device layers below.
                return ResolvedLocation(mLat.toDouble(), mLon.toDouble(), mCity, "manual")
            }
        }

        // --- LAYER 2: GPS (Fast Lookup) ---
        val savedGpsLat = prefs.getFloat("last_known_lat", Float.NaN)
        val savedGpsLon = prefs.getFloat("last_known_lon", Float.NaN)
        // Placeholder labels are dropped here so that a fallback label is used instead of a stored
        // placeholder.
        val savedGpsCity = prefs.getString("last_known_city_label", null)?.takeIf { isMeaningfulPlaceLabel(it) }

        if (hasLocationPermission(appCtx)) {
            val lm = try {
                appCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            } catch (_: Exception) {
                null
            }
            val quickLoc = lm?.let { getBestLastKnownLocation(it) }
            if (quickLoc != null) {
                // Return GPS immediately without calling slow network geocoder
                val displayLabel = savedGpsCity ?: "Mevcut Konum"
                return ResolvedLocation(quickLoc.latitude, quickLoc.longitude, displayLabel, "gps")
            }
        }

        // --- LAYER 3: HISTORY (No Internet Needed) ---
        if (!savedGpsLat.isNaN() && !savedGpsLon.isNaN()) {
            // Unlike acquireTargetLocationBlocking, this uses the saved fix regardless of its age,
            // since last_known_gps_time_ms is not checked.
            return ResolvedLocation(savedGpsLat.toDouble(), savedGpsLon.toDouble(), savedGpsCity ?: "Mevcut Konum", "gps")
        }

        // --- LAYER 4: IP (Only if no GPS ever exists) ---
        val ipLat = prefs.getFloat("last_ip_lat", Float.NaN)
        val ipLon = prefs.getFloat("last_ip_lon", Float.NaN)
        val ipCity = prefs.getString("last_ip_city_label", null)
        if (!ipLat.isNaN() && !ipLon.isNaN() && !ipCity.isNullOrBlank()) {
            return ResolvedLocation(ipLat.toDouble(), ipLon.toDouble(), ipCity, "ip")
        }

        // --- LAYER 5: CACHE ---
        val cachedLat = prefs.getFloat("cached_weather_lat", Float.NaN)
        val cachedLon = prefs.getFloat("cached_weather_lon", Float.NaN)
        val cachedCity = prefs.getString("cached_weather_city_label", null)
        // A cached label that isMeaningfulPlaceLabel rejects makes this layer skip, even when the
        // coordinates are present.
        if (!cachedLat.isNaN() && !cachedLon.isNaN() && !cachedCity.isNullOrBlank() && isMeaningfulPlaceLabel(cachedCity)) {
            return ResolvedLocation(cachedLat.toDouble(), cachedLon.toDouble(), cachedCity, "fallback")
        }

        // --- LAYER 6: DEFAULT ---
        return ResolvedLocation(38.3508, 28.5172, "Konum Tespit Ediliyor", "fallback")
    }

    /**
     * Rejects the placeholder labels this object writes itself, after trimming and ignoring case.
     * The first two match anywhere in the label, the other three only as the whole label.
     */
    private fun isMeaningfulPlaceLabel(label: String?): Boolean {
        if (label.isNullOrBlank()) return false
        val clean = label.trim()
        if (clean.contains("Varsayılan", ignoreCase = true)) return false
        if (clean.contains("Tespit Ediliyor", ignoreCase = true)) return false
        if (clean.equals("Mevcut Konum", ignoreCase = true)) return false
        if (clean.equals("Son Konum", ignoreCase = true)) return false
        if (clean.equals("Konum", ignoreCase = true)) return false
        return true
    }

    /**
     * Blocking counterpart of resolveTargetCoordinatesFast. It may wait up to allowActiveFixWaitMs
     * for a fix and also does geocoding and IP lookups, so it should not run on the main thread.
     */
    private fun acquireTargetLocationBlocking(appCtx: Context, allowActiveFixWaitMs: Long): ResolvedLocation {
        val prefs = appCtx.getSharedPreferences("senseys_smart_weather_prefs", Context.MODE_PRIVATE)

        if (getLocationMode(appCtx) == "manual") {
            val mLat = prefs.getFloat("manual_city_lat", Float.NaN)
            val mLon = prefs.getFloat("manual_city_lon", Float.NaN)
            val mCity = prefs.getString("manual_city_name", null)
            if (!mLat.isNaN() && !mLon.isNaN() && !mCity.isNullOrBlank()) {
                return ResolvedLocation(mLat.toDouble(), mLon.toDouble(), mCity, "manual")
            }
        }

        if (!hasLocationPermission(appCtx)) {
            // The permission is checked again afterwards, because the grant attempt may have
            // changed it.
            tryGrantLocationViaShizukuBlocking(appCtx)
        }

        if (hasLocationPermission(appCtx)) {
            try {
                val lm = appCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                if (lm != null) {
                    val quickLoc = getBestLastKnownLocation(lm)
                    val nowMs = System.currentTimeMillis()
                    // A last-known fix up to 3 minutes old counts as fresh enough to skip an
                    // active request.
                    val quickFresh = quickLoc != null && (nowMs - quickLoc.time) <= 180_000L
                    // Example with allowActiveFixWaitMs = 0 and a 5-minute-old fix: the first
                    // branch is skipped, the second starts a refresh and the old fix is used now.
                    // A fix under 90 s old is used with no request.
                    val deviceLoc = when {
                        !quickFresh && allowActiveFixWaitMs > 0L -> {
                            // If no fix arrives in time, the stale last-known fix, possibly null,
                            // is used instead.
                            requestFreshDeviceLocationBlocking(appCtx, lm, allowActiveFixWaitMs) ?: quickLoc
                        }
                        quickLoc != null && (nowMs - quickLoc.time) > 90_000L -> {
                            // Start a background refresh without waiting for it
                            requestFreshDeviceLocationBlocking(appCtx, lm, 0L)
                            quickLoc
                        }
                        else -> quickLoc
                    }

                    if (deviceLoc != null) {
                        val lat = deviceLoc.latitude
                        val lon = deviceLoc.longitude
                        // Every device fix is geocoded and persisted here, so the saved-fix branch
                        // below sees it on later calls.
                        val cityLabel = resolvePlaceLabelFromCoordinatesBlocking(appCtx, lat, lon)
                        persistGpsLocation(appCtx, lat, lon, cityLabel)
                        return ResolvedLocation(lat, lon, cityLabel, "gps")
                    }
                }
            } catch (_: Exception) {}
        }

        val savedLat = prefs.getFloat("last_known_lat", Float.NaN)
        val savedLon = prefs.getFloat("last_known_lon", Float.NaN)
        val savedTime = prefs.getLong("last_known_gps_time_ms", 0L)
        // Saved fixes are trusted only for 2 hours (7,200,000 ms). A missing timestamp defaults to
        // 0, which makes the age far larger and skips this branch.
        if (!savedLat.isNaN() && !savedLon.isNaN() && (System.currentTimeMillis() - savedTime <= 2 * 60 * 60 * 1000L)) {
            val savedCity = prefs.getString("last_known_city_label", null)
                ?.takeIf { isMeaningfulPlaceLabel(it) }
                ?: resolvePlaceLabelFromCoordinatesBlocking(appCtx, savedLat.toDouble(), savedLon.toDouble())
            return ResolvedLocation(savedLat.toDouble(), savedLon.toDouble(), savedCity, "gps")
        }

        // 3. IP based fallback (no recent GPS)
        val ipLoc = resolveLocationFromIpBlocking(appCtx)
        if (ipLoc != null) {
            return ipLoc
        }

        // 4. Ultimate history fallback (If IP also fails and no recent GPS, but we have ANY old GPS)
        if (!savedLat.isNaN() && !savedLon.isNaN()) {
            val savedCity = prefs.getString("last_known_city_label", null)
                ?.takeIf { isMeaningfulPlaceLabel(it) }
                ?: "Son Konum"
            return ResolvedLocation(savedLat.toDouble(), savedLon.toDouble(), savedCity, "gps")
        }

        // 5. Manual fallback
        val mLat = prefs.getFloat("manual_city_lat", Float.NaN)
        val mLon = prefs.getFloat("manual_city_lon", Float.NaN)
        val mCity = prefs.getString("manual_city_name", null)
        if (!mLat.isNaN() && !mLon.isNaN() && !mCity.isNullOrBlank()) {
            // Manual coordinates are used even outside manual mode here, but tagged "fallback"
            // rather than "manual".
            return ResolvedLocation(mLat.toDouble(), mLon.toDouble(), mCity, "fallback")
        }

        // 6. Final absolute fallback
        return ResolvedLocation(38.3508, 28.5172, "Mevcut Konum", "fallback")
    }

    /**
     * Coordinates and fix time are always written. The label and its matching coordinates are
     * written only for meaningful labels, so a placeholder never overwrites an earlier good label.
     * Values are narrowed to Float, and apply() saves asynchronously.
     */
    private fun persistGpsLocation(appCtx: Context, lat: Double, lon: Double, cityLabel: String) {
        val prefs = appCtx.getSharedPreferences("senseys_smart_weather_prefs", Context.MODE_PRIVATE)
        val editor = prefs.edit()
            .putFloat("last_known_lat", lat.toFloat())
            .putFloat("last_known_lon", lon.toFloat())
            .putLong("last_known_gps_time_ms", System.currentTimeMillis())
        if (isMeaningfulPlaceLabel(cityLabel)) {
            editor.putString("last_known_city_label", cityLabel)
                .putFloat("last_geocoded_gps_lat", lat.toFloat())
                .putFloat("last_geocoded_gps_lon", lon.toFloat())
        }
        editor.apply()
    }

    /**
     * Requests one fix from up to two enabled providers and waits at most waitMs for the first.
     * With waitMs = 0 it returns at once, usually null, and any later fix only reaches
     * handleAsyncLateLocationArrival.
     */
    private fun requestFreshDeviceLocationBlocking(
        appCtx: Context,
        lm: LocationManager,
        waitMs: Long
    ): Location? {
        val candidateProviders = ArrayList<String>()

        // The fused provider is considered only on API 31 (S) and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (runCatching { lm.isProviderEnabled(LocationManager.FUSED_PROVIDER) }.getOrDefault(false)) {
                candidateProviders += LocationManager.FUSED_PROVIDER
            }
        }
        if (runCatching { lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)) {
            candidateProviders += LocationManager.NETWORK_PROVIDER
        }
        if (runCatching { lm.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)) {
            candidateProviders += LocationManager.GPS_PROVIDER
        }
        // Returns null without any request when no candidate provider is enabled.
        if (candidateProviders.isEmpty()) return null

        val resultRef = AtomicReference<Location?>(null)
        val handledAsync = AtomicBoolean(false)
        val latch = CountDownLatch(1)

        val onFixReceived: (Location?) -> Unit = { loc ->
            if (loc != null) {
                val prev = resultRef.get()
                // A later fix replaces the stored one only if its accuracy value is smaller, for
                // example 8 m over 25 m.
                if (prev == null || loc.accuracy < prev.accuracy) {
                    resultRef.set(loc)
                }
                latch.countDown()

                // Only the first non-null fix of a call is handed to the late-arrival handler, not
                // the most accurate one.
                if (handledAsync.compareAndSet(false, true)) {
                    bgExecutor.execute {
                        handleAsyncLateLocationArrival(appCtx, loc)
                    }
                }
            }
        }

        // Only the first two providers are asked. With fused and network enabled, GPS is asked
        // only when one of those two is off.
        candidateProviders.take(2).forEach { provider ->
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On API 30 (R) and newer the one-shot callback runs on bgExecutor and may
                    // pass null, which onFixReceived ignores.
                    lm.getCurrentLocation(provider, null, bgExecutor) { loc -> onFixReceived(loc) }
                } else {
                    val listener = object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            // The listener unregisters itself on its first fix, making the older
                            // API behave as a single request.
                            lm.removeUpdates(this)
                            onFixReceived(location)
                        }

                        override fun onProviderEnabled(provider: String) {}

                        override fun onProviderDisabled(provider: String) {}

                        @Deprecated("Deprecated in Java")
                        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                    }
                    // Callbacks go to the main looper. If the caller blocks the main thread, the
                    // fix can arrive only after the wait ends.
                    lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                }
            } catch (_: Throwable) {}
        }

        if (waitMs > 0L) {
            try {
                latch.await(waitMs, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {}
        }
        return resultRef.get()
    }

    /**
     * Handles a fix that may arrive after the requester has returned. The fix is always stored,
     * but weather is refetched or relabelled only in "auto" mode. Any exception is swallowed,
     * which also skips the notification.
     */
    private fun handleAsyncLateLocationArrival(appCtx: Context, loc: Location) {
        try {
            val prefs = appCtx.getSharedPreferences("senseys_smart_weather_prefs", Context.MODE_PRIVATE)
            val lat = loc.latitude
            val lon = loc.longitude
            val cityLabel = resolvePlaceLabelFromCoordinatesBlocking(appCtx, lat, lon)

            persistGpsLocation(appCtx, lat, lon, cityLabel)

            if (getLocationMode(appCtx) != "auto") return

            val cachedLat = prefs.getFloat("cached_weather_lat", Float.NaN)
            val cachedLon = prefs.getFloat("cached_weather_lon", Float.NaN)
            val cachedSource = prefs.getString("cached_weather_loc_source", "") ?: ""

            val movedMeters = if (!cachedLat.isNaN() && !cachedLon.isNaN()) {
                distanceMetersBetween(lat, lon, cachedLat.toDouble(), cachedLon.toDouble())
            } else {
                // No cached position gives Float.MAX_VALUE, so it is treated as moved and forces a
                // fetch.
                Float.MAX_VALUE
            }

            val cacheMissingOrStale = movedMeters >= 2_500f
            val cacheNotGpsYet = cachedSource != "gps"

            // Refetches when the device is 2.5 km or more from the cached weather point, or when
            // the cached weather did not come from GPS. Otherwise only a meaningful label is
            // updated.
            if (cacheMissingOrStale) {
                fetchOpenMeteoAndSave(appCtx, lat, lon, cityLabel, "gps")
            } else if (cacheNotGpsYet) {
                fetchOpenMeteoAndSave(appCtx, lat, lon, cityLabel, "gps")
            } else if (isMeaningfulPlaceLabel(cityLabel)) {
                prefs.edit().putString("cached_weather_city_label", cityLabel).apply()
            }
            // Every auto-mode path that gets here sends this notification, even when only the
            // label changed or nothing was written.
            notifyWeatherOrLocationUpdated()
        } catch (_: Exception) {
        }
    }

}
