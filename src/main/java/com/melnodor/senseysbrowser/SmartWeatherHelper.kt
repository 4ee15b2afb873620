/*
 * Keeps all weather-location state in one private SharedPreferences file, under key groups for the
 * last GPS fix, the manual city, the location mode, the cached weather response and an IP-based
 * location. Location permission is checked, then requested through an Activity, through a
 * privileged shell on a background thread, or through a phone permission screen; once permission
 * is present, a weather fetch follows. A manual city search runs on the shared executor. It parses
 * free text into district and province, resolves coordinates, stores them as the manual location
 * in auto-free manual mode, and forces a network fetch before calling back. Listeners in a
 * copy-on-write list are called by notifyWeatherOrLocationUpdated.
 */
package com.melnodor.senseysbrowser

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Being a Kotlin object, there is one instance per process, so the executor, the listener list and
 * every preference key are shared by all callers.
 */
object SmartWeatherHelper {

    // ─── SharedPrefs Keys ────────────────────
    private const val PREFS_NAME = "senseys_smart_weather_prefs"
    
    private const val KEY_LAST_CITY_LABEL = "last_known_city_label"
    private const val KEY_LAST_LAT = "last_known_lat"
    private const val KEY_LAST_LON = "last_known_lon"
    private const val KEY_LAST_GPS_TIME_MS = "last_known_gps_time_ms"

    // ─── Manual city prefs ─────────────────────
    private const val KEY_MANUAL_CITY_NAME = "manual_city_name"
    /**
     * These are written with toFloat in searchAndSaveManualCity, so the stored coordinates keep
     * only Float precision, about seven significant digits.
     */
    private const val KEY_MANUAL_LAT = "manual_city_lat"
    private const val KEY_MANUAL_LON = "manual_city_lon"

    // ─── Location mode key ──────────────────────────────
    private const val KEY_LOCATION_MODE_V2 = "weather_location_mode_v2"

    // Cache keys
    private const val KEY_CACHED_WEATHER_JSON = "cached_weather_raw_json"
    /**
     * searchAndSaveManualCity removes this key in the same edit that stores a new manual city, so
     * no fetch time from the previous location remains.
     */
    private const val KEY_CACHED_FETCH_TIME_MS = "cached_weather_fetch_ms"
    private const val KEY_CACHED_WEATHER_LAT = "cached_weather_lat"
    private const val KEY_CACHED_WEATHER_LON = "cached_weather_lon"
    private const val KEY_CACHED_WEATHER_CITY = "cached_weather_city_label"
    private const val KEY_CACHED_WEATHER_SOURCE = "cached_weather_loc_source"

    // IP location intermediate cache
    private const val KEY_LAST_IP_LAT = "last_ip_lat"
    private const val KEY_LAST_IP_LON = "last_ip_lon"
    private const val KEY_LAST_IP_CITY = "last_ip_city_label"
    private const val KEY_LAST_IP_TIME_MS = "last_ip_fetch_ms"
    private const val KEY_LAST_GEOCODED_LAT = "last_geocoded_gps_lat"
    private const val KEY_LAST_GEOCODED_LON = "last_geocoded_gps_lon"

    // Source constants
    private const val SOURCE_GPS = "gps"
    private const val SOURCE_MANUAL = "manual"
    private const val SOURCE_IP = "ip"
    private const val SOURCE_FALLBACK = "fallback"

    // ─── TTL & Geofence constants ──────────────────────────────
    private const val FRESH_CACHE_TTL_MS = 25 * 60 * 1000L     // 25 minutes
    private const val USABLE_OFFLINE_CACHE_TTL_MS = 6 * 60 * 60 * 1000L // 6 hours
    private const val FRESH_GPS_FIX_TTL_MS = 3 * 60 * 1000L    // 3 minutes
    private const val IP_GEO_CACHE_TTL_MS = 20 * 60 * 1000L     // 20 minutes
    /**
     * Distances in metres, kept as Float.
     */
    private const val GEOCODE_REUSE_METERS = 1400f
    private const val SIGNIFICANT_MOVE_METERS = 2500f

    // ─── Default fallback location ─────────────────────────────────────
    private const val DEFAULT_FALLBACK_LAT = 38.3508
    private const val DEFAULT_FALLBACK_CITY = "Alaşehir, Manisa"
    private const val DEFAULT_FALLBACK_LON = 28.5172

    /** UI mod seçimi için public sabitler */
    const val LOC_MODE_AUTO = "auto"
    const val LOC_MODE_MANUAL = "manual"

    /** Bu modül içi arka plan iş parçacığı havuzu */
    private val bgExecutor: ExecutorService = Executors.newCachedThreadPool()

    /** Hava durumu veya konum güncellendiğinde haberdar edilen dinleyiciler */
    private val updateListeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Duplicates are detected by equality, which for lambdas normally means the same instance, so
     * a caller must keep the reference it passed in order to unregister it later.
     */
    fun registerUpdateListener(listener: () -> Unit) {
        if (!updateListeners.contains(listener)) {
            updateListeners.add(listener)
        }
    }

    fun unregisterUpdateListener(listener: () -> Unit) {
        updateListeners.remove(listener)
    }

    /**
     * Each listener runs on the calling thread. An exception from one listener is swallowed, so
     * the remaining listeners still run.
     */
    private fun notifyWeatherOrLocationUpdated() {
        for (listener in updateListeners) {
            try {
                listener()
            } catch (_: Exception) {
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  IZIN (PERMISSION)
    // ═══════════════════════════════════════════════════════════════

    /** Konum izni var mı (fine veya kaba seviye) */
    fun hasLocationPermission(context: Context): Boolean {
        // Either grant is enough for the method to return true.
        val fine = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * A null Activity makes this a no-op. The user's answer comes back to that Activity's
     * permission-result callback with request code 4519, and any exception from the request is
     * ignored.
     */
    fun requestLocationPermission(activity: Activity?) {
        if (activity == null) return
        try {
            activity.requestPermissions(
                arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                4519 // izin istek kodu
            )
        } catch (_: Exception) {}
    }

    /**
     * Herhangi bir Context'ten konum izni ister: izin varsa hava durumunu yeniler,
     * Shizuku hazırsa izni arka planda vermeyi dener, aksi halde Activity üzerinden
     * ya da telefondaki izin ekranı ile ister.
     */
    fun requestLocationPermissionFromAnyContext(context: Context) {
        // If permission is already held, no request is made and the weather is refreshed with true
        // as the second argument.
        if (hasLocationPermission(context)) {
            refreshWeatherAsync(context, true)
            return
        }
        
        val appCtx = context.applicationContext
        
        // Shizuku durumunu kontrol et
        val report = try {
            // A failure in the status check becomes null and is treated the same as Shizuku not
            // being ready.
            com.melnodor.senseysbrowser.AndroidAutoManager.inspectStatus(appCtx)
        } catch (_: Exception) { null }

        // Only when Shizuku is both running and authorised does the blocking grant-and-fetch run
        // on bgExecutor, keeping the caller's thread free.
        if (report != null && report.isShizukuRunning && report.isShizukuPermissionGranted) {
            // Shizuku var: arka planda izni ver ve hava durumunu çek
            bgExecutor.execute {
                tryGrantLocationViaShizukuBlocking(appCtx)
                // Permission is checked again after the shell command, and only a real grant leads
                // to a forced network fetch; otherwise the phone permission screen is opened.
                if (hasLocationPermission(appCtx)) {
                    fetchWeatherBlocking(appCtx, forceNetwork = true)
                } else {
                    // Shizuku başarısızsa yine de telefondan devam et
                    MusicPermissionActivity.launchLocationPermissionOnPhone(appCtx)
                }
            }
        } else if (context is Activity) {
            // Normal Activity akışı
            requestLocationPermission(context)
        } else {
            // Activity yoksa telefondaki izin ekranı ile iste
            MusicPermissionActivity.launchLocationPermissionOnPhone(appCtx)
        }
    }

    /** Konum iznini Shizuku üzerinden vermeyi dener; sonunda izin durumunu döndürür */
    private fun tryGrantLocationViaShizukuBlocking(appCtx: Context): Boolean {
        // Status is inspected again because it can change after the caller checked it. Each grant
        // command sends its errors to /dev/null, and the result is the actual permission state
        // rather than any shell output. Any exception yields false.
        try {
            val report = com.melnodor.senseysbrowser.AndroidAutoManager.inspectStatus(appCtx)
            if (report.isShizukuRunning && report.isShizukuPermissionGranted) {
                val pkg = appCtx.packageName
                // Grant Fine and Coarse
                com.melnodor.senseysbrowser.AndroidAutoManager.executePrivilegedShell(
                    "pm grant $pkg android.permission.ACCESS_COARSE_LOCATION 2>/dev/null; " +
                    "pm grant $pkg android.permission.ACCESS_FINE_LOCATION 2>/dev/null"
                )
            }
            return hasLocationPermission(appCtx)
        } catch (_: Exception) { return false }
    }

    // ═══════════════════════════════════════════════════════════════
    //  KONUM MODU GETTER & SETTER
    // ═══════════════════════════════════════════════════════════════

    fun getLocationMode(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // An unknown or missing stored value reads as LOC_MODE_AUTO.
        val v = prefs.getString(KEY_LOCATION_MODE_V2, LOC_MODE_AUTO) ?: LOC_MODE_AUTO
        return if (v == LOC_MODE_MANUAL) LOC_MODE_MANUAL else LOC_MODE_AUTO
    }

    fun setLocationMode(context: Context, mode: String) {
        // For example, passing "gps" stores LOC_MODE_AUTO.
        val clean = if (mode == LOC_MODE_MANUAL) LOC_MODE_MANUAL else LOC_MODE_AUTO
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_LOCATION_MODE_V2, clean)
            .apply()
    }

    fun getManualCityName(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_MANUAL_CITY_NAME, "") ?: ""
        // A blank stored name returns "" without going through cleanDisplayLocationLabel.
        return if (raw.isNotBlank()) cleanDisplayLocationLabel(raw) else ""
    }

    /**
     * Kullanıcının girdiği il ve/veya ilçe için koordinatları arar.
     * Başarılı olursa MANUAL moduna geçirir ve fetchWeatherBlocking ile hava durumunu zorla yeniler.
     */
    fun searchAndSaveManualCity(context: Context, cityQuery: String, provinceHint: String = "", onResult: (CitySearchResult) -> Unit) {
        // The application context is used so the background task does not keep a reference to an
        // Activity.
        val appCtx = context.applicationContext
        val trimmed = cityQuery.trim()
        // In this case onResult is called synchronously on the caller's thread. In every other
        // case it is called from a bgExecutor thread, so UI code must switch threads itself.
        if (trimmed.isEmpty() && provinceHint.isBlank()) {
            onResult(CitySearchResult(false, "", 0.0, 0.0, "Lütfen bir il veya ilçe seçin."))
            return
        }
        bgExecutor.execute {
            try {
                val parsedQuery = parseCityAndProvinceQuery(trimmed, provinceHint)
                val match = resolvePlaceCoordinatesMultiSource(appCtx, parsedQuery)

                if (match == null) {
                    // With an empty query, the error names the province hint instead.
                    val errTarget = if (trimmed.isEmpty()) provinceHint.trim() else trimmed
                    onResult(CitySearchResult(false, "", 0.0, 0.0, "\"$errTarget\" için konum bulunamadı."))
                    return@execute
                }

                // Bulunan konumu manuel mod olarak kaydet ve önbellek zamanını sıfırla
                appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_LOCATION_MODE_V2, LOC_MODE_MANUAL)
                    .putString(KEY_MANUAL_CITY_NAME, match.displayName)
                    .putFloat(KEY_MANUAL_LAT, match.latitude.toFloat())
                    .putFloat(KEY_MANUAL_LON, match.longitude.toFloat())
                    .remove(KEY_CACHED_FETCH_TIME_MS)
                    .apply()

                // apply() updates the in-memory preferences at once, so this fetch already sees
                // manual mode and the new coordinates. onResult is called only after the fetch
                // returns.
                fetchWeatherBlocking(appCtx, forceNetwork = true)
                onResult(match)
            } catch (e: Exception) {
                // Exceptions from parsing, lookup or the fetch all end up here as a failed result
                // that carries the exception message.
                onResult(CitySearchResult(false, "", 0.0, 0.0, "Konum araması başarısız: ${e.message}"))
            }
        }
    }

    /**
     * Rules are tried in order: province hint, whole text as a province, comma-separated parts,
     * space-separated words, district search across all provinces, then the raw text. The fourth
     * argument is true only on paths where the place is the province itself.
     */
    private fun parseCityAndProvinceQuery(rawQuery: String, rawProvinceHint: String): ParsedLocationQuery {
        // A recognised hint becomes the canonical province name; otherwise the trimmed hint is
        // used, or null if it is blank.
        val provinceHint = TurkeyLocationsData.findProvince(rawProvinceHint)?.name ?: rawProvinceHint.trim().takeIf { it.isNotEmpty() }

        // Runs of , ; / - | become one comma and whitespace collapses, so "Kadıköy - İstanbul"
        // becomes "Kadıköy , İstanbul", which later splits into ["Kadıköy", "İstanbul"].
        val normalizedRaw = rawQuery
            .replace(Regex("(?i)\\b(türkiye|turkiye|turkey)\\b"), " ")
            .replace(Regex("[,;/\\-|]+"), ",")
            .replace(Regex("\\s+"), " ")
            .trim()
            .trim(',')
            .trim()

        // With a hint, "il merkezi" or "merkez" is removed. For example, hint "Manisa" with query
        // "Merkez" leaves an empty place, which gives a province-level query.
        if (provinceHint != null) {
            val placeQuery = normalizedRaw
                .replace(Regex("(?i)\\b(il merkezi|merkez)\\b"), "")
                .trim()
                .trim(',')
                .trim()
            // Text that normalises to the hint itself also counts as province-level. Otherwise a
            // matching district in that province is preferred, falling back to the typed text.
            if (placeQuery.isNotEmpty() && TurkeyLocationsData.normalizeSearchKey(placeQuery) != TurkeyLocationsData.normalizeSearchKey(provinceHint)) {
                val district = TurkeyLocationsData.findUniqueOrMatchingDistrict(placeQuery, provinceHint)
                return ParsedLocationQuery(rawQuery, district?.district ?: placeQuery, provinceHint, false)
            }
            return ParsedLocationQuery(rawQuery, provinceHint, provinceHint, true)
        }

        // This is reached when nothing but country words or separators was typed; for example,
        // "Turkey" normalises to "", and the trimmed raw text is kept with no province.
        if (normalizedRaw.isEmpty()) {
            return ParsedLocationQuery(rawQuery, rawQuery.trim(), null, false)
        }

        TurkeyLocationsData.findProvince(normalizedRaw)?.let { province ->
            return ParsedLocationQuery(rawQuery, province.name, province.name, true)
        }

        val parts = normalizedRaw.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // If both the first and the last part are recognised provinces, the first branch is
        // skipped and the last part is taken as the province.
        if (parts.size >= 2) {
            val firstProvince = TurkeyLocationsData.findProvince(parts.first())
            val lastProvince = TurkeyLocationsData.findProvince(parts.last())
            if (firstProvince != null && lastProvince == null) {
                val possibleDistrict = parts.drop(1).joinToString(" ").trim()
                val emptyCenterSet = setOf("", "merkez", "il merkezi")
                // An empty remainder, or one that normalises to "merkez" or "il merkezi", means
                // the province centre.
                val isCenter = emptyCenterSet.contains(TurkeyLocationsData.normalizeSearchKey(possibleDistrict))
                if (isCenter) {
                    return ParsedLocationQuery(rawQuery, firstProvince.name, firstProvince.name, true)
                }
                val district = TurkeyLocationsData.findUniqueOrMatchingDistrict(possibleDistrict, firstProvince.name)
                return ParsedLocationQuery(rawQuery, district?.district ?: possibleDistrict, firstProvince.name, false)
            }
            if (lastProvince != null) {
                val possibleDistrict = parts.dropLast(1).joinToString(" ").trim()
                val emptyCenterSet = setOf("", "merkez", "il merkezi")
                val isCenter = emptyCenterSet.contains(TurkeyLocationsData.normalizeSearchKey(possibleDistrict))
                if (isCenter) {
                    return ParsedLocationQuery(rawQuery, lastProvince.name, lastProvince.name, true)
                }
                val district = TurkeyLocationsData.findUniqueOrMatchingDistrict(possibleDistrict, lastProvince.name)
                return ParsedLocationQuery(rawQuery, district?.district ?: possibleDistrict, lastProvince.name, false)
            }
        }

        // This is reached only when the comma split did not decide the query. Unlike the comma
        // rule, a last-word province is used here only when the first word is not also a province.
        val words = normalizedRaw.split(" ").filter { it.isNotEmpty() }
        if (words.size >= 2) {
            val firstProvince = TurkeyLocationsData.findProvince(words.first())
            val lastProvince = TurkeyLocationsData.findProvince(words.last())
            if (firstProvince != null && lastProvince == null) {
                val possibleDistrict = words.drop(1).joinToString(" ")
                // The empty string is left out here because words joined from non-empty tokens are
                // never empty.
                val emptyCenterSet = setOf("merkez", "il merkezi")
                val isCenter = emptyCenterSet.contains(TurkeyLocationsData.normalizeSearchKey(possibleDistrict))
                if (isCenter) {
                    return ParsedLocationQuery(rawQuery, firstProvince.name, firstProvince.name, true)
                }
                val district = TurkeyLocationsData.findUniqueOrMatchingDistrict(possibleDistrict, firstProvince.name)
                return ParsedLocationQuery(rawQuery, district?.district ?: possibleDistrict, firstProvince.name, false)
            }
            if (lastProvince != null && firstProvince == null) {
                val possibleDistrict = words.dropLast(1).joinToString(" ")
                val emptyCenterSet = setOf("merkez", "il merkezi")
                val isCenter = emptyCenterSet.contains(TurkeyLocationsData.normalizeSearchKey(possibleDistrict))
                if (isCenter) {
                    return ParsedLocationQuery(rawQuery, lastProvince.name, lastProvince.name, true)
                }
                val district = TurkeyLocationsData.findUniqueOrMatchingDistrict(possibleDistrict, lastProvince.name)
                return ParsedLocationQuery(rawQuery, district?.district ?: possibleDistrict, lastProvince.name, false)
            }
        }

        // The whole text is searched as a district in any province, and the province is taken from
        // the match.
        val matched = TurkeyLocationsData.findUniqueOrMatchingDistrict(normalizedRaw, null)
        if (matched != null) {
            return ParsedLocationQuery(rawQuery, matched.district, matched.province.name, false)
        }

        // If nothing matched, the normalised text is passed on as the place with no province and
        // no province-level flag.
        return ParsedLocationQuery(rawQuery, normalizedRaw, null, false)
    }

}
