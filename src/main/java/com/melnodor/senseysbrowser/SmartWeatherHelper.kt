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

/**
 * Being a Kotlin object, there is one instance per process, so the executor, the listener list and
 * every preference key are shared by all callers.
 */
package com.melnodor.senseysbrowser

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object SmartWeatherHelper {

    // ─── SharedPrefs Keys ────────────────────
    private const val PREFS_NAME = "senseys_smart_weather_prefs"
    
    private const val KEY_LAST_KNOWN_CITY_LABEL = "last_known_city_label"
    private const val KEY_LAST_LAT = "last_known_lat"
    private const val KEY_LAST_LON = "last_known_lon"
    private const val KEY_LAST_KNOWN_GPS_TIME_MS = "last_known_gps_time_ms"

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
    private const val KEY_CACHED_WEATHER_FETCH_MS = "cached_weather_fetch_ms"
    private const val KEY_CACHED_WEATHER_LAT = "cached_weather_lat"
    private const val KEY_CACHED_WEATHER_LON = "cached_weather_lon"
    private const val KEY_CACHED_WEATHER_CITY_LABEL = "cached_weather_city_label"
    private const val KEY_CACHED_WEATHER_LOC_SOURCE = "cached_weather_loc_source"

    // IP location intermediate cache
    private const val KEY_LAST_IP_LAT = "last_ip_lat"
    private const val KEY_LAST_IP_LON = "last_ip_lon"
    private const val KEY_LAST_IP_CITY_LABEL = "last_ip_city_label"
    private const val KEY_LAST_IP_FETCH_MS = "last_ip_fetch_ms"
    private const val KEY_LAST_GEOCODED_GPS_LAT = "last_geocoded_gps_lat"
    private const val KEY_LAST_GEOCODED_GPS_LON = "last_geocoded_gps_lon"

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
                    .remove(KEY_CACHED_WEATHER_FETCH_MS)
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

    /**
     * With a province, "Kadıköy" plus "İstanbul" gives "Kadıköy, İstanbul", but a place whose
     * normalized key equals the province key gives the province alone. Without a province,
     * fallbackRegion is appended only when it is not blank, not the place itself and not the
     * country name.
     */
    private fun formatTurkishDisplayLabel(placeName: String, provinceName: String?, fallbackRegion: String = ""): String {
        val cleanPlace = placeName.trim()
        val cleanProv = provinceName?.trim() ?: ""
        return if (cleanProv.isNotEmpty()) {
            if (TurkeyLocationsData.normalizeSearchKey(cleanPlace) == TurkeyLocationsData.normalizeSearchKey(cleanProv)) {
                cleanProv
            } else {
                "$cleanPlace, $cleanProv"
            }
        } else {
            // This comparison with the place is a raw case-insensitive match, unlike the
            // normalized-key comparison used in the province branch.
            if (fallbackRegion.isNotBlank() && !fallbackRegion.equals(cleanPlace, ignoreCase = true) && !fallbackRegion.equals("Türkiye", ignoreCase = true) && !fallbackRegion.equals("Turkey", ignoreCase = true)) {
                "$cleanPlace, $fallbackRegion"
            } else {
                cleanPlace
            }
        }
    }

    private fun cleanDisplayLocationLabel(rawLabel: String): String {
        val sanitized = rawLabel.replace(Regex("(?i),\\s*(türkiye|turkiye|turkey)\\s*$"), "").trim()
        return sanitized.ifBlank { "Otomatik Konum" }
    }

    /**
     * The order sets priority: a later source is queried only when every earlier one returned null
     * through a network failure, bad JSON or no acceptable match. The result is null only when all
     * three fail.
     */
    private fun resolvePlaceCoordinatesMultiSource(appCtx: Context, query: ParsedLocationQuery): CitySearchResult? {
        // 1. Open-Meteo Coğrafi Kodlama
        searchOpenMeteoGeocoding(query)?.let { return it }
        // 2. Nominatim Yedek Coğrafi Kodlama
        searchNominatimGeocoding(query)?.let { return it }
        // 3. Cihaz Yerel Coğrafi Kodlama
        searchAndroidGeocoder(appCtx, query)?.let { return it }
        return null
    }

    private fun searchOpenMeteoGeocoding(query: ParsedLocationQuery): CitySearchResult? {
        // The linked set keeps insertion order and drops duplicates, so when the ASCII form equals
        // the original name the same request is not sent twice.
        val queryCandidates = linkedSetOf<String>()
        queryCandidates.add(query.placeName)
        val asciiVersion = TurkeyLocationsData.toAsciiQuery(query.placeName)
        if (asciiVersion.isNotBlank()) queryCandidates.add(asciiVersion)

        // Province-qualified queries are added only for places that are not the province center,
        // because a center query already names the province.
        if (!query.isProvinceCenter && query.provinceName?.isNotBlank() == true) {
            queryCandidates.add("${query.placeName}, ${query.provinceName}")
            queryCandidates.add("$asciiVersion, ${TurkeyLocationsData.toAsciiQuery(query.provinceName ?: "")}")
        }

        val targetPlaceNorm = TurkeyLocationsData.normalizeSearchKey(query.placeName)
        val targetProvNorm = query.provinceName?.let { TurkeyLocationsData.normalizeSearchKey(it) }

        for (candidate in queryCandidates) {
            val encoded = Uri.encode(candidate)
            val url = "https://geocoding-api.open-meteo.com/v1/search?name=$encoded&count=20&language=tr&format=json"
            // A failed or timed-out request just moves on to the next candidate string.
            val response = httpGet(url, timeoutMs = 4200) ?: continue
            val resultsArr = try { JSONObject(response).optJSONArray("results") } catch (_: Exception) { null }
            if (resultsArr == null || resultsArr.length() == 0) continue

            var bestEntry: JSONObject? = null
            var bestScore = Int.MIN_VALUE

            for (i in 0 until resultsArr.length()) {
                val r = resultsArr.optJSONObject(i) ?: continue
                val countryCode = r.optString("country_code", "").uppercase(Locale.US)
                val name = r.optString("name", "")
                val admin1 = r.optString("admin1", "")
                val admin2 = r.optString("admin2", "")
                val featureCode = r.optString("feature_code", "")

                val nameNorm = TurkeyLocationsData.normalizeSearchKey(name)
                val admin1Norm = TurkeyLocationsData.normalizeSearchKey(admin1)
                val admin2Norm = TurkeyLocationsData.normalizeSearchKey(admin2)

                // When a province is known, entries from another country, or whose admin1 and the
                // province key do not contain one another, are dropped. An empty country code or
                // admin1 lets the entry through.
                if (targetProvNorm != null) {
                    if (countryCode.isNotEmpty() && countryCode != "TR") continue
                    if (admin1Norm.isNotEmpty() && !admin1Norm.contains(targetProvNorm) && !targetProvNorm.contains(admin1Norm)) continue
                }

                // For a non-center query, a Turkish entry with the exact name and a matching
                // admin1 scores 500+300+400+200=1400. A center query with a PPLA entry scores
                // 500+300+400+180=1380. Ties keep the earlier entry because the comparison is
                // strict.
                var score = 0
                if (countryCode == "TR") score += 500
                if (nameNorm == targetPlaceNorm) score += 300
                else if (nameNorm.startsWith(targetPlaceNorm) || targetPlaceNorm.startsWith(nameNorm)) score += 140

                if (targetProvNorm != null) {
                    if (admin1Norm == targetProvNorm || admin1Norm.contains(targetProvNorm)) score += 400
                    if (!query.isProvinceCenter && (admin2Norm == targetPlaceNorm || nameNorm == targetPlaceNorm)) score += 200
                    if (query.isProvinceCenter && (featureCode == "PPLA" || featureCode == "PPLC")) score += 180
                }

                if (score > bestScore) {
                    bestScore = score
                    bestEntry = r
                }
            }

            // If the best entry lacks valid coordinates, NaN makes the loop go on to the next
            // candidate instead of returning.
            if (bestEntry != null) {
                val lat = bestEntry.optDouble("latitude", Double.NaN)
                val lon = bestEntry.optDouble("longitude", Double.NaN)
                if (!lat.isNaN() && !lon.isNaN()) {
                    val resName = bestEntry.optString("name", query.placeName)
                    val resAdmin1 = bestEntry.optString("admin1", "")
                    val resCountry = bestEntry.optString("country", "")
                    
                    // When a province is given, the label comes from the user's own query and not
                    // from the names the API returned.
                    val finalLabel = if (query.provinceName != null) {
                        formatTurkishDisplayLabel(query.placeName, query.provinceName)
                    } else {
                        val fallbackReg = if (resAdmin1.isNotBlank()) resAdmin1 else resCountry
                        formatTurkishDisplayLabel(resName.ifBlank { query.placeName }, null, fallbackReg)
                    }
                    return CitySearchResult(true, finalLabel, lat, lon, null)
                }
            }
        }
        return null
    }

    private fun searchNominatimGeocoding(query: ParsedLocationQuery): CitySearchResult? {
        return try {
            // The query string is the place plus province plus country for a district, the
            // province plus country for a center, or the raw input when no province was parsed.
            val searchQ = if (query.provinceName != null && !query.isProvinceCenter) {
                "${query.placeName}, ${query.provinceName}, Türkiye"
            } else if (query.provinceName != null) {
                "${query.provinceName}, Türkiye"
            } else {
                query.rawInput
            }
            val encoded = Uri.encode(searchQ)
            // The country filter is added only when a province was parsed. Free-form queries can
            // match anywhere.
            val countryParam = if (query.provinceName != null) "&countrycodes=tr" else ""
            val url = "https://nominatim.openstreetmap.org/search?q=$encoded$countryParam&format=json&limit=5&accept-language=tr"
            
            val response = httpGet(url, timeoutMs = 4500) ?: return null
            // A non-array or malformed response throws here and is turned into null by the outer
            // catch.
            val arr = JSONArray(response)
            if (arr.length() == 0) return null

            val targetProvNorm = query.provinceName?.let { TurkeyLocationsData.normalizeSearchKey(it) }
            
            var chosen: JSONObject? = null
            // Without a province the first object is taken. With one, the first entry whose
            // normalized display_name contains the province key is taken, and if there is none the
            // method returns null.
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val disp = obj.optString("display_name", "")
                if (targetProvNorm == null) {
                    chosen = obj
                    break
                }
                if (TurkeyLocationsData.normalizeSearchKey(disp).contains(targetProvNorm)) {
                    chosen = obj
                    break
                }
            }
            if (chosen == null && targetProvNorm == null) {
                chosen = arr.optJSONObject(0)
            }
            val item = chosen ?: return null
            
            // Nominatim sends lat and lon as strings, and any value that cannot be parsed makes
            // the method return null.
            val lat = item.optString("lat", "").toDoubleOrNull() ?: return null
            val lon = item.optString("lon", "").toDoubleOrNull() ?: return null
            val disp = item.optString("display_name", "")
            
            // The first comma-separated part of display_name becomes the place and the second the
            // region, so "Çankaya, Ankara, …" becomes "Çankaya, Ankara".
            val parts = disp.split(",").map { it.trim() }
            val firstPart = parts.firstOrNull() ?: ""
            val secondPart = parts.drop(1).firstOrNull() ?: ""
            
            val mainName = if (firstPart.isNotBlank()) firstPart else query.placeName
            val regionName = secondPart
            
            val finalLabel = if (query.provinceName != null) {
                formatTurkishDisplayLabel(query.placeName, query.provinceName)
            } else {
                formatTurkishDisplayLabel(mainName, null, regionName)
            }

            CitySearchResult(true, finalLabel, lat, lon, null)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * getFromLocationName blocks while it looks up results, so this method must run off the main
     * thread. Any exception it throws becomes null.
     */
    private fun searchAndroidGeocoder(appCtx: Context, query: ParsedLocationQuery): CitySearchResult? {
        return try {
            if (!Geocoder.isPresent()) return null
            val geocoder = Geocoder(appCtx, Locale.forLanguageTag("tr-TR"))
            val searchQ = if (query.provinceName != null && !query.isProvinceCenter) {
                "${query.placeName}, ${query.provinceName}, Türkiye"
            } else if (query.provinceName != null) {
                "${query.provinceName}, Türkiye"
            } else {
                query.rawInput
            }
            val list = geocoder.getFromLocationName(searchQ, 5) ?: return null
            if (list.isEmpty()) return null

            val targetProvNorm = query.provinceName?.let { TurkeyLocationsData.normalizeSearchKey(it) }
            // An address with an empty admin area is accepted. If no address matches the province,
            // the method returns null instead of falling back to the first one.
            val addr = if (targetProvNorm != null) {
                list.firstOrNull {
                    val adm = TurkeyLocationsData.normalizeSearchKey(it.adminArea ?: "")
                    adm.isEmpty() || adm.contains(targetProvNorm) || targetProvNorm.contains(adm)
                } ?: return null
            } else {
                list.first()
            }
            val finalLabel = if (query.provinceName != null) {
                formatTurkishDisplayLabel(query.placeName, query.provinceName)
            } else {
                formatTurkishDisplayLabel(
                    placeName = addr.subAdminArea ?: addr.locality ?: query.placeName,
                    provinceName = null,
                    fallbackRegion = addr.adminArea ?: addr.countryName ?: ""
                )
            }

            CitySearchResult(true, finalLabel, addr.latitude, addr.longitude, null)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The application context is captured so the queued task does not hold on to the caller's
     * context. Failures are swallowed, and the finally block runs onDone and the notification on
     * the pool thread even when the fetch threw.
     */
    fun refreshWeatherAsync(context: Context, force: Boolean = false, onDone: (() -> Unit)? = null) {
        val appCtx = context.applicationContext
        bgExecutor.execute {
            try {
                fetchWeatherBlocking(appCtx, force)
            } catch (_: Exception) {
            } finally {
                onDone?.invoke()
                notifyWeatherOrLocationUpdated()
            }
        }
    }

    /** Önbellek yeni ve konum değişmemişse hemen biter; değilse en fazla maxWaitMs kadar ağ beklenir. */
    fun ensureWeatherReadyQuick(context: Context, maxWaitMs: Long = 1800L) {
        val appCtx = context.applicationContext
        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val fetchMs = prefs.getLong(KEY_CACHED_WEATHER_FETCH_MS, 0L)
        val hasJson = !prefs.getString(KEY_CACHED_WEATHER_JSON, null).isNullOrBlank()
        val now = System.currentTimeMillis()
        // The cache is stale when its age falls outside 0 to 1,500,000 ms, which is 25 minutes. A
        // zero fetch time gives a huge age, and a fetch time in the future gives a negative age,
        // so both count as stale.
        val stale = now - fetchMs !in 0..FRESH_CACHE_TTL_MS
        if (!hasJson || stale) {
            // The caller blocks for at most maxWaitMs. On timeout or interrupt the method returns
            // while the fetch keeps running in the background.
            val latch = CountDownLatch(1)
            bgExecutor.execute {
                try {
                    fetchWeatherBlocking(appCtx, false)
                } catch (_: Exception) {
                } finally {
                    latch.countDown()
                }
            }
            try { latch.await(maxWaitMs, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { }
            return
        }
        val mode = getLocationMode(appCtx)
        // In manual mode a fresh cache is enough, because the location is fixed and the movement
        // check is not needed.
        if (mode == LOC_MODE_MANUAL) return
        val locSrc = prefs.getString(KEY_CACHED_WEATHER_LOC_SOURCE, "").orEmpty()
        val gpsAge = now - prefs.getLong(KEY_LAST_KNOWN_GPS_TIME_MS, 0L)
        // A GPS-sourced cache whose last GPS time is 120,000 ms old counts as recent. Because of
        // the short-circuit, the movement check runs only in that case, and any other source or an
        // older fix triggers a refetch straight away.
        val gpsCheckRecent = locSrc == SOURCE_GPS && gpsAge in 0..FRESH_GPS_FIX_TTL_MS
        if (!gpsCheckRecent ||
            hasDeviceMovedFromCachedWeatherQuick(appCtx)
        ) {
            val latch = CountDownLatch(1)
            bgExecutor.execute {
                try {
                    fetchWeatherBlocking(appCtx, false)
                } catch (_: Exception) {
                } finally {
                    latch.countDown()
                }
            }
            try { latch.await(maxWaitMs, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { }
        }
    }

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

        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val cLat = prefs.getFloat(KEY_CACHED_WEATHER_LAT, Float.NaN)
        val cLon = prefs.getFloat(KEY_CACHED_WEATHER_LON, Float.NaN)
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
        return distanceMeters >= SIGNIFICANT_MOVE_METERS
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
            val candidateAccuracy = l.accuracy
            val bestAccuracy = bestLoc.accuracy
            // Accuracy below 0.1 m, including 0 (no accuracy reported), never counts as better.
            // For example, best accuracy 20 m and candidate 10 m qualifies, but only if the
            // candidate is not more than 90 s older.
            val betterAccuracy = candidateAccuracy >= 0.1f && candidateAccuracy <= bestAccuracy
            val bestAgeMs = now - bestLoc.time
            val freshnessGap = 1_800_000L
            val bestIsStale = bestAgeMs > freshnessGap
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
        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // --- LAYER 1: MANUAL OVERRIDE (Highest Priority) ---
        if (getLocationMode(appCtx) == LOC_MODE_MANUAL) {
            val mLat = prefs.getFloat(KEY_MANUAL_LAT, Float.NaN)
            val mLon = prefs.getFloat(KEY_MANUAL_LON, Float.NaN)
            val mCity = prefs.getString(KEY_MANUAL_CITY_NAME, null)
            if (!mLat.isNaN() && !mLon.isNaN() && !mCity.isNullOrBlank()) {
                // Manual mode needs all three stored values; if any is missing, resolution falls
                // through to the device layers below.
                return ResolvedLocation(mLat.toDouble(), mLon.toDouble(), mCity, SOURCE_MANUAL)
            }
        }

        // --- LAYER 2: GPS (Fast Lookup) ---
        val savedGpsLat = prefs.getFloat(KEY_LAST_LAT, Float.NaN)
        val savedGpsLon = prefs.getFloat(KEY_LAST_LON, Float.NaN)
        // Placeholder labels are dropped here so that a fallback label is used instead of a stored
        // placeholder.
        val savedGpsCity = prefs.getString(KEY_LAST_KNOWN_CITY_LABEL, null)?.takeIf { isMeaningfulPlaceLabel(it) }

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
                return ResolvedLocation(quickLoc.latitude, quickLoc.longitude, displayLabel, SOURCE_GPS)
            }
        }

        // --- LAYER 3: HISTORY (No Internet Needed) ---
        if (!savedGpsLat.isNaN() && !savedGpsLon.isNaN()) {
            // Unlike acquireTargetLocationBlocking, this uses the saved fix regardless of its age,
            // since last_known_gps_time_ms is not checked.
            return ResolvedLocation(savedGpsLat.toDouble(), savedGpsLon.toDouble(), savedGpsCity ?: "Mevcut Konum", SOURCE_GPS)
        }

        // --- LAYER 4: IP (Only if no GPS ever exists) ---
        val ipLat = prefs.getFloat(KEY_LAST_IP_LAT, Float.NaN)
        val ipLon = prefs.getFloat(KEY_LAST_IP_LON, Float.NaN)
        val ipCity = prefs.getString(KEY_LAST_IP_CITY_LABEL, null)
        if (!ipLat.isNaN() && !ipLon.isNaN() && !ipCity.isNullOrBlank()) {
            return ResolvedLocation(ipLat.toDouble(), ipLon.toDouble(), ipCity, SOURCE_IP)
        }

        // --- LAYER 5: CACHE ---
        val cachedLat = prefs.getFloat(KEY_CACHED_WEATHER_LAT, Float.NaN)
        val cachedLon = prefs.getFloat(KEY_CACHED_WEATHER_LON, Float.NaN)
        val cachedCity = prefs.getString(KEY_CACHED_WEATHER_CITY_LABEL, null)
        // A cached label that isMeaningfulPlaceLabel rejects makes this layer skip, even when the
        // coordinates are present.
        if (!cachedLat.isNaN() && !cachedLon.isNaN() && !cachedCity.isNullOrBlank() && isMeaningfulPlaceLabel(cachedCity)) {
            return ResolvedLocation(cachedLat.toDouble(), cachedLon.toDouble(), cachedCity, SOURCE_FALLBACK)
        }

        // --- LAYER 6: DEFAULT ---
        return ResolvedLocation(DEFAULT_FALLBACK_LAT, DEFAULT_FALLBACK_LON, "Konum Tespit Ediliyor", SOURCE_FALLBACK)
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
        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        if (getLocationMode(appCtx) == LOC_MODE_MANUAL) {
            val mLat = prefs.getFloat(KEY_MANUAL_LAT, Float.NaN)
            val mLon = prefs.getFloat(KEY_MANUAL_LON, Float.NaN)
            val mCity = prefs.getString(KEY_MANUAL_CITY_NAME, null)
            if (!mLat.isNaN() && !mLon.isNaN() && !mCity.isNullOrBlank()) {
                return ResolvedLocation(mLat.toDouble(), mLon.toDouble(), mCity, SOURCE_MANUAL)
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
                    val quickFresh = quickLoc != null && (nowMs - quickLoc.time) <= FRESH_GPS_FIX_TTL_MS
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
                        return ResolvedLocation(lat, lon, cityLabel, SOURCE_GPS)
                    }
                }
            } catch (_: Exception) {}
        }

        val savedLat = prefs.getFloat(KEY_LAST_LAT, Float.NaN)
        val savedLon = prefs.getFloat(KEY_LAST_LON, Float.NaN)
        val savedTime = prefs.getLong(KEY_LAST_KNOWN_GPS_TIME_MS, 0L)
        // Saved fixes are trusted only for 2 hours (7,200,000 ms). A missing timestamp defaults to
        // 0, which makes the age far larger and skips this branch.
        if (!savedLat.isNaN() && !savedLon.isNaN() && (System.currentTimeMillis() - savedTime <= 2 * 60 * 60 * 1000L)) {
            val savedCity = prefs.getString(KEY_LAST_KNOWN_CITY_LABEL, null)
                ?.takeIf { isMeaningfulPlaceLabel(it) }
                ?: resolvePlaceLabelFromCoordinatesBlocking(appCtx, savedLat.toDouble(), savedLon.toDouble())
            return ResolvedLocation(savedLat.toDouble(), savedLon.toDouble(), savedCity, SOURCE_GPS)
        }

        // 3. IP based fallback (no recent GPS)
        val ipLoc = resolveLocationFromIpBlocking(appCtx)
        if (ipLoc != null) {
            return ipLoc
        }

        // 4. Ultimate history fallback (If IP also fails and no recent GPS, but we have ANY old GPS)
        if (!savedLat.isNaN() && !savedLon.isNaN()) {
            val savedCity = prefs.getString(KEY_LAST_KNOWN_CITY_LABEL, null)
                ?.takeIf { isMeaningfulPlaceLabel(it) }
                ?: "Son Konum"
            return ResolvedLocation(savedLat.toDouble(), savedLon.toDouble(), savedCity, SOURCE_GPS)
        }

        // 5. Manual fallback
        val mLat = prefs.getFloat(KEY_MANUAL_LAT, Float.NaN)
        val mLon = prefs.getFloat(KEY_MANUAL_LON, Float.NaN)
        val mCity = prefs.getString(KEY_MANUAL_CITY_NAME, null)
        if (!mLat.isNaN() && !mLon.isNaN() && !mCity.isNullOrBlank()) {
            // Manual coordinates are used even outside manual mode here, but tagged "fallback"
            // rather than "manual".
            return ResolvedLocation(mLat.toDouble(), mLon.toDouble(), mCity, SOURCE_FALLBACK)
        }

        // 6. Final absolute fallback
        return ResolvedLocation(DEFAULT_FALLBACK_LAT, DEFAULT_FALLBACK_LON, "Mevcut Konum", SOURCE_FALLBACK)
    }

    /**
     * Coordinates and fix time are always written. The label and its matching coordinates are
     * written only for meaningful labels, so a placeholder never overwrites an earlier good label.
     * Values are narrowed to Float, and apply() saves asynchronously.
     */
    private fun persistGpsLocation(appCtx: Context, lat: Double, lon: Double, cityLabel: String) {
        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
            .putFloat(KEY_LAST_LAT, lat.toFloat())
            .putFloat(KEY_LAST_LON, lon.toFloat())
            .putLong(KEY_LAST_KNOWN_GPS_TIME_MS, System.currentTimeMillis())
        if (isMeaningfulPlaceLabel(cityLabel)) {
            editor.putString(KEY_LAST_KNOWN_CITY_LABEL, cityLabel)
                .putFloat(KEY_LAST_GEOCODED_GPS_LAT, lat.toFloat())
                .putFloat(KEY_LAST_GEOCODED_GPS_LON, lon.toFloat())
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
            val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val lat = loc.latitude
            val lon = loc.longitude
            val cityLabel = resolvePlaceLabelFromCoordinatesBlocking(appCtx, lat, lon)

            persistGpsLocation(appCtx, lat, lon, cityLabel)

            if (getLocationMode(appCtx) != LOC_MODE_AUTO) return

            val cachedLat = prefs.getFloat(KEY_CACHED_WEATHER_LAT, Float.NaN)
            val cachedLon = prefs.getFloat(KEY_CACHED_WEATHER_LON, Float.NaN)
            val cachedSource = prefs.getString(KEY_CACHED_WEATHER_LOC_SOURCE, "") ?: ""

            val movedMeters = if (!cachedLat.isNaN() && !cachedLon.isNaN()) {
                distanceMetersBetween(lat, lon, cachedLat.toDouble(), cachedLon.toDouble())
            } else {
                // No cached position gives Float.MAX_VALUE, so it is treated as moved and forces a
                // fetch.
                Float.MAX_VALUE
            }

            val cacheMissingOrStale = movedMeters >= SIGNIFICANT_MOVE_METERS
            val cacheNotGpsYet = cachedSource != SOURCE_GPS

            // Refetches when the device is 2.5 km or more from the cached weather point, or when
            // the cached weather did not come from GPS. Otherwise only a meaningful label is
            // updated.
            if (cacheMissingOrStale) {
                fetchOpenMeteoAndSave(appCtx, lat, lon, cityLabel, SOURCE_GPS)
            } else if (cacheNotGpsYet) {
                fetchOpenMeteoAndSave(appCtx, lat, lon, cityLabel, SOURCE_GPS)
            } else if (isMeaningfulPlaceLabel(cityLabel)) {
                prefs.edit().putString(KEY_CACHED_WEATHER_CITY_LABEL, cityLabel).apply()
            }
            // Every auto-mode path that gets here sends this notification, even when only the
            // label changed or nothing was written.
            notifyWeatherOrLocationUpdated()
        } catch (_: Exception) {
        }
    }

    /**
     * Last resort of resolvePlaceLabelFromCoordinatesBlocking when no lookup and no nearby stored
     * label gives a name.
     */
    private const val DEFAULT_CITY_LABEL = "Mevcut Konum"

    /**
     * Blocking: Geocoder.getFromLocation is synchronous and the two fallbacks make HTTP calls, so
     * call this off the main thread. Each successful lookup is saved through persistGpsLocation,
     * so later calls can use it as a nearby fallback. The stored label is consulted only after all
     * three lookups fail, and only within 5 km.
     */
    fun resolvePlaceNameForTripBlocking(context: Context, lat: Double, lon: Double): String {
        val appCtx = context.applicationContext
        
        // 1. Yöntem: Android'in yerel Geocoder motoru
        val deviceGeocode = resolveCityNameFromAndroidGeocoder(appCtx, lat, lon)
        if (deviceGeocode != null) {
            persistGpsLocation(appCtx, lat, lon, deviceGeocode)
            return deviceGeocode
        }

        // 2. Yöntem: API yedeği (BigDataCloud)
        val bigDataCloudName = resolveCityNameFromBigDataCloud(lat, lon)
        if (bigDataCloudName != null) {
            persistGpsLocation(appCtx, lat, lon, bigDataCloudName)
            return bigDataCloudName
        }

        // 3. Yöntem: API yedeği (Nominatim Reverse Geocoding)
        val nominatimName = resolveCityNameFromNominatimReverse(lat, lon)
        if (nominatimName != null) {
            persistGpsLocation(appCtx, lat, lon, nominatimName)
            return nominatimName
        }

        // Eğer API'ler yanıt veremezse veya çevrimdışıysak:
        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Float.NaN is the "never stored" default, so a missing coordinate skips the distance
        // check instead of comparing against 0,0.
        val lastLat = prefs.getFloat(KEY_LAST_GEOCODED_GPS_LAT, Float.NaN)
        val lastLon = prefs.getFloat(KEY_LAST_GEOCODED_GPS_LON, Float.NaN)
        val lastCity = prefs.getString(KEY_LAST_KNOWN_CITY_LABEL, null)

        // Son bilinen konum API'ler tarafından çözülmüşse ve 5 km yakınındaysak, şehir adını onunla göster
        if (!lastLat.isNaN() && !lastLon.isNaN() && isMeaningfulPlaceLabel(lastCity)) {
            val distance = distanceMetersBetween(lat, lon, lastLat.toDouble(), lastLon.toDouble())
            if (distance <= 5000f) {
                return lastCity!!
            }
        }

        // Yakınlarda kayıtlı bir şehir adı da yoksa "Mevcut Konum" yerine koordinatları göster.
        return String.format(java.util.Locale.US, "%.4f, %.4f", lat, lon)
    }

    /**
     * Only resolveLocationFromIpBlocking calls this here. A stored GPS label within 1.4 km wins
     * before any network call. Otherwise the same three lookups run but nothing is persisted.
     * Failing those, the stored label is accepted out to 12 km. The result is never null.
     */
    private fun resolvePlaceLabelFromCoordinatesBlocking(
        context: Context,
        lat: Double,
        lon: Double
    ): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastGpsLat = prefs.getFloat(KEY_LAST_GEOCODED_GPS_LAT, Float.NaN)
        val lastGpsLon = prefs.getFloat(KEY_LAST_GEOCODED_GPS_LON, Float.NaN)
        val lastGpsLabel = prefs.getString(KEY_LAST_KNOWN_CITY_LABEL, null)
        if (!lastGpsLat.isNaN() && !lastGpsLon.isNaN() &&
            isMeaningfulPlaceLabel(lastGpsLabel) &&
            distanceMetersBetween(lat, lon, lastGpsLat.toDouble(), lastGpsLon.toDouble()) <= GEOCODE_REUSE_METERS
        ) {
            return lastGpsLabel!!
        }

        // 1. Yöntem: Android'in yerel Geocoder motoru
        val deviceGeocode = resolveCityNameFromAndroidGeocoder(context, lat, lon)
        if (deviceGeocode != null) {
            return deviceGeocode
        }

        // 2. Yöntem: Elde güvenilir Android cihaz geocoder sonucu yoksa API yedekleri.
        val bigDataCloudName = resolveCityNameFromBigDataCloud(lat, lon)
        if (bigDataCloudName != null) {
            return bigDataCloudName
        }

        val nominatimName = resolveCityNameFromNominatimReverse(lat, lon)
        if (nominatimName != null) {
            return nominatimName
        }

        // Çözümleme başarısız olursa 12 km içindeki önceki başarılı GPS ismini kullan.
        val fallbackToPref = lastGpsLabel != null && isMeaningfulPlaceLabel(lastGpsLabel) && !lastGpsLat.isNaN() &&
            distanceMetersBetween(lat, lon, lastGpsLat.toDouble(), lastGpsLon.toDouble()) <= 12000f

        if (fallbackToPref) return lastGpsLabel!!
        return DEFAULT_CITY_LABEL
    }

    /**
     * Removes administrative words such as ilçesi, belediyesi, province and district as whole
     * words, ignoring case. It then collapses whitespace and trims edge punctuation. For example
     * "Tepebasi ilcesi, " becomes "Tepebasi , ", then "Tepebasi ,", then "Tepebasi". Null or blank
     * input gives "".
     */
    private fun cleanTurkishPlaceToken(raw: String?): String {
        if (raw.isNullOrBlank()) return ""

        return raw
            .replace(
                Regex("(?i)\\b(il\u00e7esi|ilcesi|belediyesi|ili|province|district|merkez\\s+il\u00e7esi|b\u00fcy\u00fck\u015fehir)\\b"),
                ""
            )
            .replace(Regex("\\s+"), " ")
            .trim()
            .trim(',', '-', '/')
            .trim()
    }

    /**
     * Returns null only when both cleaned tokens are empty; any other input gives some label. The
     * province is looked up from the province token first, then from the place token. A place that
     * differs from that province and is not a "merkez" token is searched as a district inside it.
     * With no province, a district match across the whole country supplies its own province.
     */
    private fun canonicalizeTurkishPlaceLabel(
        rawDistrictOrCity: String?,
        rawProvinceOrRegion: String?
    ): String? {
        val placeClean = cleanTurkishPlaceToken(rawDistrictOrCity)
        val provClean = cleanTurkishPlaceToken(rawProvinceOrRegion)

        if (placeClean.isEmpty() && provClean.isEmpty()) return null

        // 1. İl çözümlemesi: önce il/bölge, olmazsa yer adı denenir
        val resolvedProvince = TurkeyLocationsData.findProvince(provClean)
            ?: TurkeyLocationsData.findProvince(placeClean)

        if (resolvedProvince != null) {
            if (placeClean.isNotEmpty()) {
                val placeNormalized = TurkeyLocationsData.normalizeSearchKey(placeClean)
                val provNormalized = TurkeyLocationsData.normalizeSearchKey(resolvedProvince.name)
                // Equal normalized keys mean the place is the province itself, so only the
                // province name is returned at 161.
                if (placeNormalized != provNormalized && placeNormalized != "merkez" && placeNormalized != "il merkezi") {
                    // İlçeyi bu spesifik ile içinde tara
                    val officialDistrict = TurkeyLocationsData.findUniqueOrMatchingDistrict(placeClean, resolvedProvince.name)
                    return if (officialDistrict != null) {
                        // An official district named "merkez" collapses to the bare province name
                        // rather than "Merkez, Province".
                        if (TurkeyLocationsData.normalizeSearchKey(officialDistrict.district) == "merkez") {
                            resolvedProvince.name
                        } else {
                            "${officialDistrict.district}, ${resolvedProvince.name}"
                        }
                    } else {
                        "$placeClean, ${resolvedProvince.name}"
                    }
                }
            }
            return resolvedProvince.name
        }

        // 2. İlçe Çözümlemesi: Sadece ilçe geldiyse güvenilirliğini kontrol et
        if (placeClean.isNotEmpty()) {
            // Passing null searches districts without a province scope. Only a match returned here
            // is trusted enough to add a province name.
            val unique = TurkeyLocationsData.findUniqueOrMatchingDistrict(placeClean, null)
            if (unique != null) {
                return "${unique.district}, ${unique.province.name}"
            }
        }

        // 3. Fallback: Hiçbiri çözülemediyse ham/temiz veriyi birleştir
        return when {
            // Raw join as a last step. For example place "Foo" with province "Bar" gives "Foo,
            // Bar", while "Bar" with "bar" gives just "Bar" because the comparison ignores case.
            placeClean.isNotEmpty() && provClean.isNotEmpty() && !placeClean.equals(provClean, ignoreCase = true) -> "$placeClean, $provClean"
            placeClean.isNotEmpty() -> placeClean
            provClean.isNotEmpty() -> provClean
            else -> null
        }
    }

    /**
     * The synchronous getFromLocation overload is deprecated from API 33 in favour of a
     * listener-based one.
     */
    @Suppress("DEPRECATION")
    private fun resolveCityNameFromAndroidGeocoder(context: Context, lat: Double, lon: Double): String? {
        return try {
            // Returns null when the device has no geocoder backend; the return inside try leaves
            // the whole function.
            if (!Geocoder.isPresent()) return null
            val geocoder = Geocoder(context, Locale.forLanguageTag("tr-TR"))
            // Up to two results are requested, but only the first is read.
            val results = geocoder.getFromLocation(lat, lon, 2)
            val address = results?.firstOrNull() ?: return null
            
            // İlçe (Örn: Mahmudiye) öncelikli çek, yoksa şehir (Örn: Eskişehir)
            val dist = address.subAdminArea ?: address.locality ?: address.subLocality
            val prov = address.adminArea
            
            canonicalizeTurkishPlaceLabel(dist, prov)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The province comes from principalSubdivision, falling back to city. The district candidate
     * is picked before the result is canonicalized, which matches it once more. A missing response
     * or any parse error gives null.
     */
    private fun resolveCityNameFromBigDataCloud(lat: Double, lon: Double): String? {
        return try {
            val endpoint =
                "https://api.bigdatacloud.net/data/reverse-geocode-client" +
                    "?latitude=$lat&longitude=$lon&localityLanguage=tr"
            val json = httpGet(endpoint, timeoutMs = 2300) ?: return null
            val root = JSONObject(json)
            val city = root.optString("city", "").trim()
            val locality = root.optString("locality", "").trim()
            val subdivision = root.optString("principalSubdivision", "").trim()
            val province = TurkeyLocationsData.findProvince(subdivision) ?: TurkeyLocationsData.findProvince(city)
            
            if (province != null) {
                // Uses city as a district only when it is not the province itself, preferring the
                // official district name when one is found.
                val math = if (city.isNotEmpty() && TurkeyLocationsData.normalizeSearchKey(city) != TurkeyLocationsData.normalizeSearchKey(province.name)) {
                    TurkeyLocationsData.findUniqueOrMatchingDistrict(city, province.name)?.district ?: city
                } else null
                
                val localMatch = if (locality.isNotEmpty()) {
                    TurkeyLocationsData.findUniqueOrMatchingDistrict(locality, province.name)?.district
                } else null
                
                // The order of preference is locality matched within the province, then the city
                // candidate, then raw locality, then raw city. For example city "Eskişehir" with
                // locality "Mahmudiye" leaves math null, so the locality match decides the result.
                val resultCity = localMatch ?: math ?: locality.takeIf { it.isNotEmpty() } ?: city
                canonicalizeTurkishPlaceLabel(resultCity, province.name)
            } else {
                // With no known province, the raw locality or city is paired with the subdivision,
                // or with the city when the subdivision is empty.
                canonicalizeTurkishPlaceLabel(locality.takeIf { it.isNotEmpty() } ?: city, subdivision.takeIf { it.isNotEmpty() } ?: city)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * zoom=12 asks Nominatim for roughly town-level detail. The province falls back through
     * province, state and city, and the district through seven address fields in the order listed.
     */
    private fun resolveCityNameFromNominatimReverse(lat: Double, lon: Double): String? {
        return try {
            val endpoint =
                "https://nominatim.openstreetmap.org/reverse?format=jsonv2&lat=$lat&lon=$lon&zoom=12&accept-language=tr"
            val json = httpGet(endpoint, timeoutMs = 2600) ?: return null
            val root = JSONObject(json)
            // A response with no address object yields null, and so does any exception.
            val address = root.optJSONObject("address") ?: return null

            val province = address.optString("province", "")
                .ifBlank { address.optString("state", "") }
                .ifBlank { address.optString("city", "") }
            val district = address.optString("town", "")
                .ifBlank { address.optString("city_district", "") }
                .ifBlank { address.optString("county", "") }
                .ifBlank { address.optString("municipality", "") }
                .ifBlank { address.optString("district", "") }
                .ifBlank { address.optString("city", "") }
                .ifBlank { address.optString("village", "") }

            canonicalizeTurkishPlaceLabel(district, province)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Blocking. The cached IP location is reused while it is between 0 and 20 minutes old.
     * Otherwise ipwho.is is tried, then geojs. Each attempt swallows its own exceptions, so a
     * failure only moves on to the next one. Returns null when both fail.
     */
    private fun resolveLocationFromIpBlocking(appCtx: Context): ResolvedLocation? {
        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastFetch = prefs.getLong(KEY_LAST_IP_FETCH_MS, 0L)
        val lastLat = prefs.getFloat(KEY_LAST_IP_LAT, Float.NaN)
        val lastLon = prefs.getFloat(KEY_LAST_IP_LON, Float.NaN)
        val lastCity = prefs.getString(KEY_LAST_IP_CITY_LABEL, null)

        // A never-written fetch time of 0 makes the age huge. A clock set backwards makes it
        // negative. Either way it falls outside the range and forces a fetch.
        if (!lastLat.isNaN() && !lastLon.isNaN() && !lastCity.isNullOrBlank() &&
            (now - lastFetch in 0..IP_GEO_CACHE_TTL_MS)
        ) {
            return ResolvedLocation(
                latitude = lastLat.toDouble(),
                longitude = lastLon.toDouble(),
                label = lastCity,
                source = SOURCE_IP
            )
        }

        try {
            val json = httpGet("https://ipwho.is/?lang=tr", timeoutMs = 2300)
            if (!json.isNullOrBlank()) {
                val root = JSONObject(json)
                // Responses without a true "success" flag are skipped, and control moves to the
                // geojs attempt.
                if (root.optBoolean("success", false)) {
                    val lat = root.optDouble("latitude", Double.NaN)
                    val lon = root.optDouble("longitude", Double.NaN)
                    if (!lat.isNaN() && !lon.isNaN()) {
                        val city = root.optString("city", "")
                        val region = root.optString("region", "")
                        var ipLabel = canonicalizeTurkishPlaceLabel(city, region)
                        if (ipLabel == null) {
                            // This fallback may start its own geocoder and HTTP lookups. It never
                            // returns null, so ipLabel is always set before saving.
                            ipLabel = resolvePlaceLabelFromCoordinatesBlocking(appCtx, lat, lon)
                        }
                        saveIpLocationCache(prefs, lat, lon, ipLabel, now)
                        return ResolvedLocation(lat, lon, ipLabel, SOURCE_IP)
                    }
                }
            }
        } catch (_: Exception) {
        }

        try {
            val json = httpGet("https://get.geojs.io/v1/ip/geo.json", timeoutMs = 2300)
            if (!json.isNullOrBlank()) {
                val root = JSONObject(json)
                // optString also renders numeric JSON values as text, so coordinates parse whether
                // they are sent as strings or numbers. Unparseable values become null and skip
                // this source.
                val lat = root.optString("latitude", "").toDoubleOrNull()
                val lon = root.optString("longitude", "").toDoubleOrNull()
                if (lat != null && lon != null) {
                    val city = root.optString("city", "")
                    val region = root.optString("region", "")
                    val ipLabel = canonicalizeTurkishPlaceLabel(city, region)
                        ?: resolvePlaceLabelFromCoordinatesBlocking(appCtx, lat, lon)
                    saveIpLocationCache(prefs, lat, lon, ipLabel, now)
                    return ResolvedLocation(lat, lon, ipLabel, SOURCE_IP)
                }
            }
        } catch (_: Exception) {
        }

        return null
    }

    /**
     * Coordinates are narrowed to Float, matching how they are read back. "now" is taken before
     * the network calls, so the 20-minute window starts then. apply writes asynchronously.
     */
    private fun saveIpLocationCache(
        prefs: SharedPreferences,
        lat: Double,
        lon: Double,
        label: String,
        now: Long
    ) {
        prefs.edit()
            .putFloat(KEY_LAST_IP_LAT, lat.toFloat())
            .putFloat(KEY_LAST_IP_LON, lon.toFloat())
            .putString(KEY_LAST_IP_CITY_LABEL, label)
            .putLong(KEY_LAST_IP_FETCH_MS, now)
            .apply()
    }

    /**
     * A forced refresh waits up to 2000 ms for an active fix instead of 1200 ms. Even when not
     * forced, cached weather is refetched if any of several conditions hold. For example, weather
     * cached from an IP fix 10 minutes ago, with a GPS target 300 m away, still triggers a refetch
     * through sourceUpgradeToGps.
     */
    private fun fetchWeatherBlocking(appCtx: Context, forceNetwork: Boolean) {
        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val target = acquireTargetLocationBlocking(
            appCtx = appCtx,
            allowActiveFixWaitMs = if (forceNetwork) 2000L else 1200L
        )
        val now = System.currentTimeMillis()
        val cachedFetchAt = prefs.getLong(KEY_CACHED_WEATHER_FETCH_MS, 0L)
        val cachedRaw = prefs.getString(KEY_CACHED_WEATHER_JSON, null)
        val cachedLat = prefs.getFloat(KEY_CACHED_WEATHER_LAT, Float.NaN)
        val cachedLon = prefs.getFloat(KEY_CACHED_WEATHER_LON, Float.NaN)
        val cachedSource = prefs.getString(KEY_CACHED_WEATHER_LOC_SOURCE, "") ?: ""

        // Missing cached coordinates count as a move, so the first run always goes to the network.
        val movedSignificantly = cachedLat.isNaN() ||
            cachedLon.isNaN() ||
            distanceMetersBetween(
                target.latitude,
                target.longitude,
                cachedLat.toDouble(),
                cachedLon.toDouble()
            ) >= SIGNIFICANT_MOVE_METERS

        // GPS dışı bir kaynakla önbelleğe alınmış hava varken GPS konumu geldiyse aynı konumda bile yenile.
        val sourceUpgradeToGps = target.source == SOURCE_GPS && cachedSource != SOURCE_GPS
        val sourceUpgradeToMeasuredLocation =
            target.source == SOURCE_MANUAL && cachedSource != SOURCE_MANUAL
        // Leaving a manual location also invalidates the cache, even at the same spot.
        val sourceDowngradeFromManual =
            target.source != SOURCE_MANUAL && cachedSource == SOURCE_MANUAL
        val shouldReuseCachedWeather =
            !forceNetwork &&
                !movedSignificantly &&
                !sourceUpgradeToGps &&
                !sourceUpgradeToMeasuredLocation &&
                !sourceDowngradeFromManual &&
                !cachedRaw.isNullOrBlank() &&
                (now - cachedFetchAt) in 0..FRESH_CACHE_TTL_MS
        // When reusing, only the city label is refreshed, so the display can pick up a newer name
        // without a network fetch.
        if (shouldReuseCachedWeather) {
            if (isMeaningfulPlaceLabel(target.label)) {
                prefs.edit().putString(KEY_CACHED_WEATHER_CITY_LABEL, target.label).apply()
            }
            return
        }

        // All other cases fetch fresh weather for the target, passing its label and source so the
        // next call can compare them.
        fetchOpenMeteoAndSave(
            appCtx = appCtx,
            lat = target.latitude,
            lon = target.longitude,
            cityLabel = target.label,
            source = target.source
        )
    }

    // ----------------------------------------------------------------
    // 4) Açık Meteo ile Veri Okuma ve Cache Yönetimi
    // ----------------------------------------------------------------
    private fun fetchOpenMeteoAndSave(appCtx: Context, lat: Double, lon: Double, cityLabel: String, source: String) {
        // The writer and both readers open this same file name, so renaming it here alone would
        // leave the readers with an empty cache.
        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The timestamp is taken before the request, so cache age is counted from when the fetch
        // started, not when the response arrived.
        val now = System.currentTimeMillis()

        // The hourly block asks for the same three fields the rain look-ahead reads, and the daily
        // block supplies today's min and max at index 0.
        val url = "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon" +
            "&current=temperature_2m,weather_code,wind_speed_10m" +
            "&hourly=temperature_2m,precipitation_probability,weather_code" +
            "&daily=temperature_2m_max,temperature_2m_min,precipitation_probability_max,weather_code" +
            "&timezone=auto&forecast_days=2"

        // httpGet returns null on any non-2xx status or exception, so a failed fetch leaves the
        // previous cache entries untouched.
        val response = httpGet(url, timeoutMs = 3500)
        if (!response.isNullOrBlank()) {
            val jsonRoot = JSONObject(response)
            // The response is stored only if it has a current or an hourly block, so JSON that
            // lacks both does not replace a usable cache.
            if (jsonRoot.has("current") || jsonRoot.has("hourly")) {
                // apply() writes in the background. All six keys go in one edit, so the JSON, its
                // timestamp and its location are committed together.
                prefs.edit()
                    .putString(KEY_CACHED_WEATHER_JSON, response)
                    .putLong(KEY_CACHED_WEATHER_FETCH_MS, now)
                    .putFloat(KEY_CACHED_WEATHER_LAT, lat.toFloat())
                    .putFloat(KEY_CACHED_WEATHER_LON, lon.toFloat())
                    .putString(KEY_CACHED_WEATHER_CITY_LABEL, cityLabel)
                    .putString(KEY_CACHED_WEATHER_LOC_SOURCE, source)
                    .apply()
            }
        }
    }

    /**
     * Returns the body text of a 2xx response, or null for any other status or any exception. The
     * same timeout is used for both connecting and reading.
     */
    private fun httpGet(urlString: String, timeoutMs: Int): String? {
        var connection: HttpURLConnection? = null
        return try {
            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "SenseysAutoBrowser/1.2")

            // Reading responseCode is the step that sends the request. Non-2xx bodies are not
            // read; the caller only sees null.
            if (connection.responseCode in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                null
            }
        } catch (e: Exception) {
            null
        } finally {
            // disconnect runs on every path. Its own exceptions are swallowed so they cannot
            // replace the value being returned.
            try {
                connection?.disconnect()
            } catch (e: Exception) {
            }
        }
    }

    // ----------------------------------------------------------------
    // 5) Hava Durumu Özet Sağlayıcısı
    // ----------------------------------------------------------------
    fun getWeatherStatusSummary(context: Context): WeatherStatusSummary {
        val appCtx = context.applicationContext
        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // Hava verisi yalnızca önbellekten okunur.
        val targetData = resolveTargetCoordinatesFast(appCtx)
        val displayLabel = cleanDisplayLocationLabel(targetData.label)
        val mode = getLocationMode(appCtx)
        val hasPerms = hasLocationPermission(appCtx)

        val rawCachedJson = prefs.getString(KEY_CACHED_WEATHER_JSON, null)
        val fetchMs = prefs.getLong(KEY_CACHED_WEATHER_FETCH_MS, 0L)
        // The limit is 6 × 60 × 60 × 1000 = 21,600,000 ms. A fetch time in the future gives a
        // negative age and still counts as valid.
        val isCacheValid = (System.currentTimeMillis() - fetchMs) <= USABLE_OFFLINE_CACHE_TTL_MS

        // A missing JSON string, a zero timestamp or an age over six hours all return isReady =
        // false with every weather field null.
        if (rawCachedJson.isNullOrBlank() || fetchMs <= 0L || !isCacheValid) {
            return WeatherStatusSummary(
                isReady = false,
                locationLabel = displayLabel,
                locationModeTr = mode,
                hasLocationPermission = hasPerms,
                currentTempC = null,
                conditionDesc = null,
                todayMaxTempC = null,
                todayMinTempC = null,
                upcomingRainNote = null,
                lastUpdateTimeAgoMins = null
            )
        }

        return try {
            val jsonRoot = JSONObject(rawCachedJson)
            val insights = extractForecastInsights(jsonRoot)
            val timeAgoMs = System.currentTimeMillis() - fetchMs
            // For example, 125,000 ms gives 125,000 / 60,000 = 2 minutes, since integer division
            // drops the remainder. coerceAtLeast(0) turns a future fetch time into 0.
            val minutesAgo = (timeAgoMs / (60 * 1000L)).toInt().coerceAtLeast(0)

            WeatherStatusSummary(
                isReady = true,
                locationLabel = displayLabel,
                locationModeTr = mode,
                hasLocationPermission = hasPerms,
                currentTempC = insights.currentTempC,
                conditionDesc = insights.currentConditionDesc,
                todayMaxTempC = insights.todayMaxTempC,
                todayMinTempC = insights.todayMinTempC,
                upcomingRainNote = insights.upcomingPrecipSentence,
                lastUpdateTimeAgoMins = minutesAgo
            )
        } catch (e: Exception) {
            // Corrupt cached JSON produces the same shape as a stale cache, so callers only need
            // to check isReady.
            WeatherStatusSummary(
                isReady = false,
                locationLabel = displayLabel,
                locationModeTr = mode,
                hasLocationPermission = hasPerms,
                currentTempC = null,
                conditionDesc = null,
                todayMaxTempC = null,
                todayMinTempC = null,
                upcomingRainNote = null,
                lastUpdateTimeAgoMins = null
            )
        }
    }

    // ----------------------------------------------------------------
    // 6) JSON Öngörü Analiz Çözümleyici Yardımcıları
    // ----------------------------------------------------------------
    private fun extractForecastInsights(root: JSONObject): ForecastInsights {
        // Saatlik dizide cihazın şu anki saatine denk gelen kaydı bulmak için anahtar
        val now = Calendar.getInstance()
        // The minutes are fixed to 00 in the pattern, so a device time of 14:37 gives a key ending
        // in T14:00. The key is compared to the hourly time strings.
        val hourFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:00", Locale.US)
        val currentHourStr = hourFormatter.format(now.time)

        var currentTempVal: Int? = null
        var currentCodeVal = 0

        val currentBlock = root.optJSONObject("current")
        if (currentBlock != null) {
            // An explicit JSON null, or a value that is not a number, leaves the temperature null
            // so the hourly block can fill it in later.
            currentTempVal = if (!currentBlock.isNull("temperature_2m")) {
                currentBlock.optDouble("temperature_2m", Double.NaN).takeIf { !it.isNaN() }?.roundToInt()
            } else null
            currentCodeVal = currentBlock.optInt("weather_code", 0)
        }

        val hourlyBlock = root.optJSONObject("hourly")
        var upcomingRainPrecip: String? = null
        var hasUpcomingRain = false

        if (hourlyBlock != null) {
            val times = hourlyBlock.optJSONArray("time")
            val precipProbs = hourlyBlock.optJSONArray("precipitation_probability")
            val weatherCodes = hourlyBlock.optJSONArray("weather_code")
            val temps = hourlyBlock.optJSONArray("temperature_2m")

            if (times != null && times.length() > 0) {
                var targetIdx = -1
                for (i in 0 until times.length()) {
                    val timeStr = times.optString(i)
                    // The first 13 characters are the date plus "T" and the hour. The first hourly
                    // entry that starts with them is used; if none does, targetIdx stays -1 and
                    // all hourly logic is skipped.
                    if (timeStr.startsWith(currentHourStr.substring(0, 13))) {
                        targetIdx = i
                        break
                    }
                }

                if (targetIdx >= 0) {
                    // The hourly temperature is used only when the current block gave none.
                    if (currentTempVal == null && temps != null && !temps.isNull(targetIdx)) {
                        currentTempVal = temps.optDouble(targetIdx).roundToInt()
                    }
                    // The hourly code is used only when the current block is missing entirely. A
                    // current block without weather_code leaves the code at 0.
                    if (currentBlock == null && weatherCodes != null) {
                        currentCodeVal = weatherCodes.optInt(targetIdx, 0)
                    }

                    val maxCheckRangeHours = 12
                    // The look-ahead is capped at 12 hours and at the array end. For example, with
                    // 48 entries and targetIdx 40, endIndex is 47 and hours 41 to 47 are checked.
                    // If targetIdx is the last index, the range is empty.
                    val endIndex = minOf(times.length() - 1, targetIdx + maxCheckRangeHours)
                    var willRainSoon = false

                    for (i in (targetIdx + 1)..endIndex) {
                        val prob = precipProbs?.optInt(i, 0) ?: 0
                        val code = weatherCodes?.optInt(i, 0) ?: 0
                        // Rain counts as coming if probability is at least 40, or at least 30 when
                        // that hour's code is a precipitation code. A missing array reads as 0 for
                        // every hour.
                        if (prob >= 40 || (isPrecipitationWeatherCode(code) && prob >= 30)) {
                            willRainSoon = true
                            break
                        }
                    }

                    val isCurrentlyRaining = isPrecipitationWeatherCode(currentCodeVal)
                    // hasUpcomingRain is set only in this branch. While it is raining now, a
                    // sentence is still produced, but willRainSoon stays false.
                    if (!isCurrentlyRaining && willRainSoon) {
                        hasUpcomingRain = true
                        upcomingRainPrecip = "İlerleyen saatlerde yağış ihtimali var."
                    } else if (isCurrentlyRaining) {
                        var stopRainHours: Int? = null
                        // The first later hour with probability below 25 and a non-precipitation
                        // code marks the end of the rain. Its offset from the current hour is the
                        // number of hours until it stops.
                        for (i in (targetIdx + 1)..endIndex) {
                            val prob = precipProbs?.optInt(i, 0) ?: 0
                            val code = weatherCodes?.optInt(i, 0) ?: 0
                            if (prob < 25 && !isPrecipitationWeatherCode(code)) {
                                stopRainHours = i - targetIdx
                                break
                            }
                        }
                        // If the rain stops three entries after targetIdx, the sentence says about
                        // 3 hours. No stop, or a stop 7 to 12 hours out, falls back to the general
                        // rain-likely sentence.
                        upcomingRainPrecip = if (stopRainHours != null && stopRainHours in 1..6) {
                            "Yağışın yaklaşık $stopRainHours saat sonra hafiflemesi bekleniyor."
                        } else {
                            "İlerleyen saatlerde yağış ihtimali var."
                        }
                    }
                }
            }
        }

        var maxT: Int? = null
        var minT: Int? = null
        val dailyBlock = root.optJSONObject("daily")
        if (dailyBlock != null) {
            val maxTs = dailyBlock.optJSONArray("temperature_2m_max")
            val minTs = dailyBlock.optJSONArray("temperature_2m_min")
            // Index 0 of each daily array is taken as today. A JSON null there leaves that value
            // null.
            if (maxTs != null && maxTs.length() > 0 && !maxTs.isNull(0)) {
                maxT = maxTs.optDouble(0).roundToInt()
            }
            if (minTs != null && minTs.length() > 0 && !minTs.isNull(0)) {
                minT = minTs.optDouble(0).roundToInt()
            }
        }

        val condTxt = describeWeatherCodeTurkish(currentCodeVal)
        val currentlyPrecip = isPrecipitationWeatherCode(currentCodeVal)
        var safetyWarn: String? = null

        // Only one warning is chosen, in priority order. Codes 56, 57, 66 and 67, or precipitation
        // at 1 °C or below, give the icing warning first; snow, then codes 45 and 48, then any
        // other precipitation follow.
        if (currentCodeVal in listOf(56, 57, 66, 67) || (currentTempVal != null && currentTempVal <= 1 && currentlyPrecip)) {
            safetyWarn = "Buzlanma riskine karşı dikkatli olun."
        } else if (isSnowWeatherCode(currentCodeVal)) {
            safetyWarn = "Kar yağışı nedeniyle yollar kaygan olabilir."
        } else if (currentCodeVal in listOf(45, 48)) {
            safetyWarn = "Sis nedeniyle görüş mesafesine dikkat edin."
        } else if (currentlyPrecip) {
            safetyWarn = "Yağış nedeniyle yollar kaygan olabilir."
        }

        return ForecastInsights(
            currentTempC = currentTempVal,
            currentCode = currentCodeVal,
            currentConditionDesc = condTxt,
            isCurrentlyPrecipitating = currentlyPrecip,
            currentDriverCaution = safetyWarn,
            todayMaxTempC = maxT,
            todayMinTempC = minT,
            upcomingPrecipSentence = upcomingRainPrecip,
            hasUpcomingPrecip = hasUpcomingRain
        )
    }

    // ----------------------------------------------------------------
    // 7) Karşılama Sentezleyici ve Şablon Motoru
    // ----------------------------------------------------------------
    fun composeGreetingSpeech(context: Context, forPreview: Boolean = false): String {
        val appCtx = context.applicationContext
        val useTimeTemplate = WelcomeVoiceManager.isSmartTimeGreetingEnabled(appCtx)
        val userTitle = WelcomeVoiceManager.getUserTitle(appCtx).trim()
        val classicBase = WelcomeVoiceManager.getMessage(appCtx).trim()
        val configuredTemplate = WelcomeVoiceManager.getGreetingTemplate(appCtx).trim()
        // An empty configured template is replaced by a built-in one that uses the {hitap},
        // {isim}, {tarih}, {konum}, {derece}, {min}, {max} and {yagis} tags.
        val baseTemplate = if (configuredTemplate.isEmpty()) {
            "{hitap} {isim}, Bugün {tarih}, Hava {konum} şu an {derece} derece, gün içerisinde en düşük sıcaklık {min}, en yüksek sıcaklık {max} derece olacak. {yagis} İyi ve dikkatli sürüşler"
        } else {
            configuredTemplate
        }

        val isWeatherActive = WelcomeVoiceManager.isWeatherMasterEnabled(appCtx)
        // Each weather add-on needs both the master switch and its own switch.
        val showCurrent = isWeatherActive && WelcomeVoiceManager.isCurrentWeatherEnabled(appCtx)
        val showRainFcast = isWeatherActive && WelcomeVoiceManager.isRainForecastEnabled(appCtx)
        val showDailySum = isWeatherActive && WelcomeVoiceManager.isDailySummaryEnabled(appCtx)
        val anySmartAddon = showCurrent || showRainFcast || showDailySum

        // A fixed greeting used whenever the classic message is blank.
        val fallbackFormal = "Ooo Kemal Abi hoş geldin"

        // Klasik, saf metin karşılaması (saatli karşılama, şablon etiketleri ve hava eklentileri kapalıysa)
        if (!useTimeTemplate && !containsTemplateTags(classicBase) && !anySmartAddon) {
            // This early return happens before the cache is read, so plain greetings skip the JSON
            // parsing.
            return if (classicBase.isEmpty()) fallbackFormal else classicBase
        }

        var forecastData: ForecastInsights? = null
        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val rawJson = prefs.getString(KEY_CACHED_WEATHER_JSON, null)
        val fetchMs = prefs.getLong(KEY_CACHED_WEATHER_FETCH_MS, 0L)
        // This uses the same six-hour rule as getWeatherStatusSummary, so the summary and the
        // speech agree on whether weather data exists.
        val isCacheValid = !rawJson.isNullOrBlank() && fetchMs > 0L && (System.currentTimeMillis() - fetchMs) <= USABLE_OFFLINE_CACHE_TTL_MS

        if (isCacheValid) {
            // A parse failure leaves forecastData null, and rendering still goes ahead without
            // weather insights.
            try {
                val root = JSONObject(rawJson)
                forecastData = extractForecastInsights(root)
            } catch (e: Exception) {
                // Bozuk önbellek: hava öngörüsü olmadan devam edilir
            }
        }

        // Konum etiketini Türkçe Bulunma Eki (Locative -da/-de) formatına köklüyoruz
        val rawLoc = resolveTargetCoordinatesFast(appCtx).label
        // Two forms of the same label are kept: a locative phrase for the {konum} slot and a plain
        // base passed as plainCity.
        val locInLocative = formatSpokenLocationInLocative(rawLoc)
        val plainCity = extractPlainLocationBase(rawLoc)

        val timeGreet = getTimeOfDaySalutationTurkish()
        val datePhrase = buildDayDatePhraseTurkish()

        // Şablon Motoru Başlamıyorsa, Geriye Uyumlu (Backward Compatibility) Karşılama Çıktısı Üretiyoruz!
        if (!useTimeTemplate && !containsTemplateTags(classicBase)) {
            // This point is reached only with plain classic text and at least one weather add-on
            // on, because the case with no add-ons already returned.
            val base = if (classicBase.isEmpty()) fallbackFormal else classicBase
            // For example, "Hoş geldin" becomes "Hoş geldin." so the appended weather sentences
            // read as a new sentence.
            val updatedBase = if (!base.endsWith(".") && !base.endsWith("!") && !base.endsWith("?")) "$base." else base
            
            // This fixed template has no {hitap} or {isim}, because the classic message already
            // fills the greeting part.
            val restOfSpeech = renderGreetingTemplate(
                fullGreetingTemplate = "Bugün {tarih}, Hava {konum} şu an {derece} derece, gün içerisinde en düşük sıcaklık {min}, en yüksek sıcaklık {max} derece olacak. {yagis} İyi ve dikkatli sürüşler",
                greetingWord = timeGreet,
                userTitle = userTitle,
                dateText = datePhrase,
                spokenLocationPhrase = locInLocative,
                cleanLocationName = plainCity,
                insights = forecastData,
                forceRender = anySmartAddon,
                showCurrent = showCurrent,
                showRain = showRainFcast,
                showDaily = showDailySum,
                forPreview = forPreview
            )
            
            val combined = "$updatedBase $restOfSpeech"
            // Any run of whitespace, including line breaks, becomes one space, and both ends are
            // trimmed.
            return combined.replace(Regex("\\s+"), " ").trim()
        }

        // Etiketler üzerinden tamamen özelleşmiş esnek şablonu cümleleştiriyoruz:
        val targetTemplate = if (useTimeTemplate) baseTemplate else classicBase

        // With the time template on, baseTemplate is used even when the classic message has tags.
        // Otherwise the tagged classic message is rendered.
        return renderGreetingTemplate(
            fullGreetingTemplate = targetTemplate,
            greetingWord = timeGreet,
            userTitle = userTitle,
            dateText = datePhrase,
            spokenLocationPhrase = locInLocative,
            cleanLocationName = plainCity,
            insights = forecastData,
            forceRender = anySmartAddon,
            showCurrent = showCurrent,
            showRain = showRainFcast,
            showDaily = showDailySum,
            forPreview = forPreview
        )
    }

    /** Posts a plain notification on the app's weather and trip channel. */
    fun sendLocalNotification(context: Context, title: String, text: String) {
        val appCtx = context.applicationContext
        val nm = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        if (nm.getNotificationChannel("senseys_alerts") == null) {
            nm.createNotificationChannel(android.app.NotificationChannel("senseys_alerts", "Uyarılar", android.app.NotificationManager.IMPORTANCE_DEFAULT))
        }
        val n = android.app.Notification.Builder(appCtx, "senseys_alerts")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        nm.notify((title + text).hashCode(), n)
    }

    fun composeLiveBriefingWithoutWelcome(context: Context): String {
        val appCtx = context.applicationContext
        val smartTimeGreetingEnabled = WelcomeVoiceManager.isSmartTimeGreetingEnabled(appCtx)

        val title = WelcomeVoiceManager.getUserTitle(appCtx).trim()
        val fullGreetingTemplate = WelcomeVoiceManager.getGreetingTemplate(appCtx).trim().ifEmpty {
            "{hitap} {isim}, Bugün {tarih}, Hava {konum} şu an {derece} derece, gün içerisinde en düşük sıcaklık {min}, en yüksek sıcaklık {max} derece olacak. {yagis} İyi ve dikkatli sürüşler"
        }
        val welcomeMessageText = WelcomeVoiceManager.getMessage(appCtx).trim()

        // Reuse the cached forecast only while it is still fresh.
        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val cachedRaw = prefs.getString(KEY_CACHED_WEATHER_JSON, null)
        val cachedMs = prefs.getLong(KEY_CACHED_WEATHER_FETCH_MS, 0L)
        val cacheAge = System.currentTimeMillis() - cachedMs
        // A stored timestamp of 0 means nothing was ever cached. For example, a forecast fetched 5
        // hours ago has an age of 18,000,000 ms, which is within the limit, so it is usable.
        val cacheUsable = !cachedRaw.isNullOrBlank() && cachedMs > 0L && cacheAge <= USABLE_OFFLINE_CACHE_TTL_MS
        val insights: ForecastInsights? = if (cacheUsable) {
            try {
                // A cached string that fails to parse yields null, which is handled the same way
                // as a stale or absent cache.
                extractForecastInsights(JSONObject(cachedRaw!!))
            } catch (e: Exception) {
                null
            }
        } else null

        // The same resolved label feeds both the locative phrase for {konum} and the bare place
        // name for {sehir}.
        val currentLocLabel = resolveTargetCoordinatesFast(appCtx).label
        val spokenLoc = formatSpokenLocationInLocative(currentLocLabel)
        val cleanLocName = extractPlainLocationBase(currentLocLabel)

        val greetingWord = getTimeOfDaySalutationTurkish()
        val dateText = buildDayDatePhraseTurkish()

        // Without a current temperature no template is rendered at all. Only the date sentence is
        // kept, and only when the date phrase is non-empty.
        if (insights?.currentTempC == null) {
            return if (dateText.isNotEmpty())
                "Bugün $dateText. Güncel hava durumu verisine şu an ulaşılamadı. İyi ve dikkatli sürüşler"
            else
                "Güncel hava durumu verisine şu an ulaşılamadı. İyi ve dikkatli sürüşler"
        }

        val weatherOn = WelcomeVoiceManager.isWeatherMasterEnabled(appCtx)
        // When the master weather switch is off, the three sub-toggles are not read and are all
        // treated as on.
        val currentOn = if (weatherOn) WelcomeVoiceManager.isCurrentWeatherEnabled(appCtx) else true
        val rainOn = if (weatherOn) WelcomeVoiceManager.isRainForecastEnabled(appCtx) else true
        val dailyOn = if (weatherOn) WelcomeVoiceManager.isDailySummaryEnabled(appCtx) else true

        // Prefer the user's own template without its welcome clause; fall back to the default body.
        var baseText = "Bugün {tarih}, Hava {konum} şu an {derece} derece, gün içerisinde en düşük sıcaklık {min}, en yüksek sıcaklık {max} derece olacak. {yagis} İyi ve dikkatli sürüşler"
        // The smart greeting template takes priority. The welcome message is used only when it
        // holds placeholders. If stripping its greeting leaves nothing, the default body above
        // stays.
        if (smartTimeGreetingEnabled || containsTemplateTags(welcomeMessageText)) {
            val stripped = stripLeadingWelcomeClause(
                if (smartTimeGreetingEnabled) fullGreetingTemplate else welcomeMessageText, title
            )
            if (stripped.isNotBlank()) baseText = stripped
        }

        // forceRender is true and a current temperature is known at this point, so
        // renderGreetingTemplate's greeting-only early return cannot fire.
        return renderGreetingTemplate(
            baseText,
            greetingWord, title, dateText, spokenLoc, cleanLocName,
            insights, true, currentOn, rainOn, dailyOn, false
        )
    }

    /**
     * Removes a leading greeting so the text starts at the weather part. It first looks for
     * "bugün" or "hava" at index 1 to 95 and cuts there if the text before it looks like a
     * salutation or the user's title. For example, "{hitap} {isim}, Bugün {tarih}, …" has "Bugün"
     * at index 16 and "{hitap}" in the prefix, so it returns "Bugün {tarih}, …". Otherwise the
     * fallback regex removes an optional salutation, {isim} or "hoş geldin(iz)", but only when
     * punctuation follows. For example, "Merhaba: {derece} derece" becomes "{derece} derece".
     */
    private fun stripLeadingWelcomeClause(template: String, userTitle: String): String {
        val trimmed = template.trim()
        val match = Regex("(?i)\\b(bugün|hava)\\b").find(trimmed)
        if (match != null && match.range.first in 1..95) {
            val prefix = trimmed.substring(0, match.range.first)
            val pl = prefix.lowercase(Locale.forLanguageTag("tr-TR"))
            val ul = userTitle.lowercase(Locale.forLanguageTag("tr-TR"))
            val looksLikeWelcome = pl.contains("{hitap}") || pl.contains("{isim}") ||
                pl.contains("hoş geldin") || pl.contains("hoşgeldin") || pl.contains("günaydın") ||
                pl.contains("iyi akşamlar") || pl.contains("iyi günler") || pl.contains("merhaba") ||
                pl.contains("selam") || (ul.isNotEmpty() && pl.contains(ul))
            if (looksLikeWelcome) return trimmed.substring(match.range.first).trim()
        }
        return Regex(
            "(?i)^\\s*(?:ooo\\s+)?" +
                "(?:\\{hitap\\}|günaydın\\s*/\\s*iyi\\s*akşamlar|günaydın|iyi\\s+günler|iyi\\s+akşamlar|iyi\\s+geceler|merhaba|selam)?" +
                "\\s*(?:\\{isim\\})?\\s*" +
                "(?:,?\\s*hoş\\s*geldin(?:iz)?)?\\s*[,:\\-!.]+\\s*"
        ).replace(trimmed, "").trim()
    }

    /**
     * True for any text holding both braces, or the literal combined "günaydın / iyi akşamlar"
     * salutation that renderGreetingTemplate also replaces.
     */
    private fun containsTemplateTags(text: String): Boolean =
        (text.contains("{") && text.contains("}")) ||
            Regex("(?i)günaydın\\s*/\\s*iyi\\s*akşamlar").containsMatchIn(text)

    /**
     * Turns a template into the final sentence. Sentences tied to disabled items are removed
     * first, then every placeholder is replaced, then spacing and punctuation are repaired.
     */
    private fun renderGreetingTemplate(
        fullGreetingTemplate: String, greetingWord: String, userTitle: String,
        dateText: String, spokenLocationPhrase: String, cleanLocationName: String,
        insights: ForecastInsights?, forceRender: Boolean,
        showCurrent: Boolean, showRain: Boolean, showDaily: Boolean,
        forPreview: Boolean = false
    ): String {
        val hasWeatherTag = Regex(
            "(?i)\\{(derece|durum|min|max|yagis|yağış)\\}"
        ).containsMatchIn(fullGreetingTemplate)

        // Without weather data, fall back to the greeting and the date sentence only
        if (hasWeatherTag && (!forceRender || (insights?.currentTempC == null && !forPreview))) {
            // Reached when the template uses weather placeholders and either rendering is not
            // forced, or outside preview there is no current temperature. The answer is then just
            // the greeting, the optional title and the date.
            val hitap = if (userTitle.isNotEmpty()) "$greetingWord $userTitle" else greetingWord
            return if (dateText.isNotEmpty()) "$hitap, Bugün $dateText. İyi ve dikkatli sürüşler"
            else "$hitap. İyi ve dikkatli sürüşler"
        }

        // Strip weather sub-items the driver toggled off, before placeholder substitution.
        var content = fullGreetingTemplate
        // Removes the whole current-conditions clause, including its leading comma, so no orphan
        // text is left for {konum} or {derece}.
        if (!showCurrent) {
            content = Regex(
                "(?i),?\\s*hava\\s+\\{konum\\}\\s+şu\\s+an\\s+\\{derece\\}\\s*derece"
            ).replace(content, "")
        }
        if (!showDaily) {
            // The daily clause is replaced with "." so the sentence still ends. A resulting ".."
            // is collapsed during the later cleanup.
            content = Regex(
                "(?i),?\\s*gün\\s+içerisinde\\s+en\\s+düşük\\s+sıcak(?:lık)?\\s+\\{min\\},?\\s+en\\s+yüksek\\s+sıcak(?:lık)?\\s+\\{max\\}\\s*derece\\s+olacak\\.?"
            ).replace(content, ".")
        }

        // Fixed fallback strings are used when insights or a field is null. Min and max first fall
        // back to the current temperature: todayMinTempC null with currentTempC 12 gives "12".
        val dynamicTemp         = insights?.currentTempC?.toString() ?: "1"
        val dynamicMinTemp      = (insights?.todayMinTempC ?: insights?.currentTempC)?.toString() ?: "-3"
        val dynamicMaxTemp      = (insights?.todayMaxTempC ?: insights?.currentTempC)?.toString() ?: "7"
        val dynamicCondition    = insights?.currentConditionDesc?.removePrefix("hava ")?.trim() ?: "açık"

        // Current precipitation wins over the forecast. Null insights land in the "possible rain"
        // branch. With rain switched off, {yagis} becomes an empty string.
        val dynamicRainState = if (showRain) {when {
            insights != null && insights.isCurrentlyPrecipitating ->
                "Şu an bölgede yağış etkili, dikkatli olun."
            insights != null && !insights.hasUpcomingPrecip ->
                "İlerleyen saatlerde yağış beklenmiyor."
            else -> "İlerleyen saatlerde yağış ihtimali var."
        }} else ""

    var out = content
        // The literal "günaydın / iyi akşamlar" text is replaced by the hour-based salutation,
        // just like {hitap}.
        out = Regex("(?i)günaydın\\s*/\\s*iyi\\s*akşamlar").replace(out, greetingWord)
        out = Regex("(?i)\\{hitap\\}").replace(out, greetingWord)
        out = Regex("(?i)\\{isim\\}").replace(out, userTitle)
        out = Regex("(?i)\\{tarih\\}").replace(out, dateText)
        out = Regex("(?i)\\{konum\\}").replace(out, spokenLocationPhrase)
        out = Regex("(?i)\\{(sehir|şehir)\\}").replace(out, cleanLocationName)
        out = Regex("(?i)\\{derece\\}").replace(out, dynamicTemp)
        out = Regex("(?i)\\{durum\\}").replace(out, dynamicCondition)
        out = Regex("(?i)\\{min\\}").replace(out, dynamicMinTemp)
        out = Regex("(?i)\\{max\\}").replace(out, dynamicMaxTemp)
        out = Regex("(?i)\\{(yagis|yağış)\\}").replace(out, dynamicRainState)
        out = Regex("(?i)\\{(kapanis|kapanış)\\}").replace(out, "İyi ve dikkatli sürüşler")

        // Clean up double spaces and misplaced punctuation left by blank substitutions
        out = Regex("\\s+,").replace(out, ",")
        // These run in order. Space before a comma goes first, then doubled commas and periods,
        // and finally runs of whitespace collapse to one space. For example, "Bugün 5 Mart Salı..
        // İyi" becomes "Bugün 5 Mart Salı. İyi".
        out = Regex(",\\s*,").replace(out, ",")
        out = Regex("\\.\\s*\\.").replace(out, ".")
        out = Regex("\\s{2,}").replace(out, " ")

        return out.trim()
    }

    /**
     * Drops parenthesised parts and country names, then trims the outer commas. When at least two
     * comma parts remain, the first one is returned, unless it normalises to "merkez" or "il
     * merkezi", in which case the second is returned. An empty label, or one
     * isMeaningfulPlaceLabel rejects, gives "bulunduğunuz konum".
     */
    private fun extractPlainLocationBase(rawLocationLabel: String): String {
        var cleaned = Regex("\\(.*?\\)").replace(rawLocationLabel, "")
        cleaned = Regex("(?i)\\b(türkiye|turkiye|turkey)\\b").replace(cleaned, "").trim()
        cleaned = cleaned.trim(',').trim()
        if (cleaned.isEmpty() || !isMeaningfulPlaceLabel(cleaned)) return "bulunduğunuz konum"
        val parts = cleaned.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.size >= 2) {
            val firstNorm = TurkeyLocationsData.normalizeSearchKey(parts[0])
            if (firstNorm == "merkez" || firstNorm == "il merkezi") return parts[1]
            return parts[0]
        }
        return parts.firstOrNull().orEmpty().ifEmpty { "bulunduğunuz konum" }
    }

    /**
     * Hours 5–11 give "Günaydın" and 12–16 give "İyi Günler". Every other hour, including 0–4,
     * gives "İyi Akşamlar", so 17:30 yields "İyi Akşamlar".
     */
    private fun getTimeOfDaySalutationTurkish(): String = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
        in 5..11  -> "Günaydın"
        in 12..16 -> "İyi Günler"
        else      -> "İyi Akşamlar"
    }

    /**
     * Produces "day month weekday": Tuesday 5 March gives "5 Mart Salı". An empty result makes
     * callers leave out the date sentence.
     */
    private fun buildDayDatePhraseTurkish(): String {
        val cal = Calendar.getInstance()
        val dayName = when (cal.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> "Pazar"; Calendar.MONDAY -> "Pazartesi"; Calendar.TUESDAY -> "Salı"
            Calendar.WEDNESDAY -> "Çarşamba"; Calendar.THURSDAY -> "Perşembe"; Calendar.FRIDAY -> "Cuma"
            Calendar.SATURDAY -> "Cumartesi"; else -> ""
        }
        val dayNum = cal.get(Calendar.DAY_OF_MONTH)
        val monthName = when (cal.get(Calendar.MONTH)) {
            Calendar.JANUARY -> "Ocak"; Calendar.FEBRUARY -> "Şubat"; Calendar.MARCH -> "Mart"
            Calendar.APRIL -> "Nisan"; Calendar.MAY -> "Mayıs"; Calendar.JUNE -> "Haziran"
            Calendar.JULY -> "Temmuz"; Calendar.AUGUST -> "Ağustos"; Calendar.SEPTEMBER -> "Eylül"
            Calendar.OCTOBER -> "Ekim"; Calendar.NOVEMBER -> "Kasım"; Calendar.DECEMBER -> "Aralık"
            else -> ""
        }
        return if (dayName.isNotEmpty()) "$dayNum $monthName $dayName" else ""
    }

    data class CitySearchResult(
        val success: Boolean,
        val displayName: String,
        val latitude: Double,
        val longitude: Double,
        val errorMessage: String? = null
    )

    private data class ForecastInsights(
        val currentTempC: Int?,
        val currentCode: Int,
        val currentConditionDesc: String,
        val isCurrentlyPrecipitating: Boolean,
        val currentDriverCaution: String?,
        val todayMaxTempC: Int?,
        val todayMinTempC: Int?,
        val upcomingPrecipSentence: String?,
        val hasUpcomingPrecip: Boolean
    )

    fun formatSpokenLocationInLocative(rawLocationLabel: String): String {
        /**
         * The non-greedy match removes each parenthesized group on its own, so "Kadıköy
         * (İstanbul)" becomes "Kadıköy ".
         */
        var s = rawLocationLabel.replace(Regex("\\(.*?\\)"), "")
        /**
         * The country name is removed only as a whole word, ignoring case, and edge commas and
         * spaces are then trimmed, so "Ankara, Türkiye" becomes "Ankara".
         */
        s = s.replace(Regex("(?i)\\b(türkiye|turkiye|turkey)\\b"), "").trim().trim(',').trim()
        /**
         * Empty results and placeholder labels get the generic phrase instead of a suffixed name.
         */
        if (s.isBlank() || s.equals("Mevcut Konum", ignoreCase = true) || s.equals("Son Konum", ignoreCase = true) ||
            s.equals("Konum", ignoreCase = true) || s.contains("Tespit Ediliyor", ignoreCase = true) || s.equals("Otomatik Konum", ignoreCase = true)
        ) {
            return "bulunduğunuz konumda"
        }

        val parts = s.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // A leading "merkez" / "il merkezi" part is skipped in favour of the next one
        val coreName = if (parts.size >= 2) {
            // The comparison uses the normalized key, so casing or spelling variants of "merkez"
            // can also match.
            val firstNorm = TurkeyLocationsData.normalizeSearchKey(parts[0])
            if (firstNorm == "merkez" || firstNorm == "il merkezi") parts[1] else parts[0]
        } else parts.firstOrNull().orEmpty()

        if (coreName.isBlank()) return "bulunduğunuz konumda"
        return appendTurkishLocativeSuffix(coreName)
    }

    // Adds the Turkish locative suffix (-de/-da/-te/-ta) following vowel harmony and consonant voicing
    private fun appendTurkishLocativeSuffix(placeName: String): String {
        val trimmed = placeName.trim()
        if (trimmed.isBlank()) return trimmed

        val frontVowels = setOf('e', 'i', 'ö', 'ü', 'î', 'E', 'İ', 'Ö', 'Ü', 'Î')
        val backVowels = setOf('a', 'ı', 'o', 'u', 'â', 'û', 'A', 'I', 'O', 'U', 'Â', 'Û')
        val voicelessConsonants = setOf('f', 's', 't', 'k', 'ç', 'ş', 'h', 'p', 'F', 'S', 'T', 'K', 'Ç', 'Ş', 'H', 'P')

        // If the name has no listed vowel, it defaults to front harmony, giving -de or -te.
        var isFrontVowel = true
        // Scanning from the end means the last vowel decides harmony: "İzmir" ends in 'i' (front),
        // "Ankara" in 'a' (back).
        for (i in trimmed.length - 1 downTo 0) {
            val ch = trimmed[i]
            when {
                ch in frontVowels -> { isFrontVowel = true; break }
                ch in backVowels -> { isFrontVowel = false; break }
            }
        }

        // Trailing non-letters are skipped, so "Sivas." still ends in 's' and gives "Sivas.'ta",
        // while "Bursa" gives "Bursa'da".
        val lastLetter = trimmed.lastOrNull { it.isLetter() } ?: trimmed.last()
        val consonant = if (lastLetter in voicelessConsonants) 't' else 'd'
        val vowel = if (isFrontVowel) 'e' else 'a'
        return "${trimmed}'${consonant}${vowel}"
    }

    private fun isPrecipitationWeatherCode(code: Int): Boolean {
        // Fog codes 45 and 48 fall outside these ranges, so they never count as precipitation.
        return code in 51..67 || code in 71..77 || code in 80..99
    }

    private fun isSnowWeatherCode(code: Int): Boolean {
        // Every snow code is also inside the precipitation ranges above.
        return code in 71..77 || code in 85..86
    }

    private fun describeWeatherCodeTurkish(code: Int): String {
        // Codes without a case, such as 2 or 78, fall through to "parçalı bulutlu".
        return when (code) {
            0 -> "hava açık"
            1 -> "hava az bulutlu"
            3 -> "hava kapalı ve bulutlu"
            45, 48 -> "hava sisli"
            51, 53, 55 -> "hafif çisenti yağışlı"
            56, 57 -> "dondurucu çisenti yağışlı"
            61 -> "hafif yağmurlu"
            63 -> "yağmurlu"
            65 -> "kuvvetli yağmurlu"
            66, 67 -> "dondurucu yağmurlu"
            71 -> "hafif kar yağışlı"
            73 -> "kar yağışlı"
            75, 77 -> "yoğun kar yağışlı"
            80, 81 -> "sağanak yağışlı"
            82 -> "kuvvetli sağanak yağışlı"
            85, 86 -> "kar sağanaklı"
            95, 96, 99 -> "gök gürültülü sağanak yağışlı"
            else -> "parçalı bulutlu"
        }
    }

    /**
     * The type allows any reading to be null whatever isReady says, so readers should check each
     * field.
     */
    data class WeatherStatusSummary(
        val isReady: Boolean,
        val locationLabel: String,
        val locationModeTr: String,
        val hasLocationPermission: Boolean,
        val currentTempC: Int?,
        val conditionDesc: String?,
        val todayMaxTempC: Int?,
        val todayMinTempC: Int?,
        val upcomingRainNote: String?,
        val lastUpdateTimeAgoMins: Int?
    )

    private data class ParsedLocationQuery(
        val rawInput: String,
        val placeName: String,
        val provinceName: String?,
        val isProvinceCenter: Boolean
    )

    /**
     * The fields hold latitude and longitude as plain Doubles, with no range check in this class.
     */
    private data class ResolvedLocation(
        val latitude: Double,
        val longitude: Double,
        val label: String,
        val source: String
    )
}
