/*
 * Resolves typed place queries to coordinates through three geocoders and keeps cached weather
 * current on a shared background pool. resolvePlaceCoordinatesMultiSource tries Open-Meteo, then
 * Nominatim, then the device Geocoder, and the first non-null CitySearchResult wins. Every source
 * builds its label with formatTurkishDisplayLabel. refreshWeatherAsync and ensureWeatherReadyQuick
 * both run fetchWeatherBlocking on bgExecutor: the first reports back through a callback and
 * notifyWeatherOrLocationUpdated, while the second blocks its caller for at most maxWaitMs. Cache
 * freshness is judged from the fetch time, raw JSON, location source and last GPS time kept in the
 * PREFS SharedPreferences file.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.location.Geocoder
import android.net.Uri
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object SmartWeatherHelper {

    private const val PREFS = "senseys_smart_weather_prefs"
    private const val KEY_CACHED_WEATHER_JSON = "cached_weather_raw_json"
    private const val KEY_CACHED_WEATHER_FETCH_MS = "cached_weather_fetch_ms"
    private const val KEY_CACHED_WEATHER_SOURCE = "cached_weather_loc_source"
    private const val KEY_LAST_KNOWN_GPS_TIME_MS = "last_known_gps_time_ms"

    private const val MODE_MANUAL = "manual"

    /**
     * A cached pool makes new threads on demand and reuses idle ones, so overlapping refresh
     * requests run side by side instead of queuing behind each other.
     */
    private val bgExecutor: ExecutorService = Executors.newCachedThreadPool()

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
        val prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val fetchMs = prefs.getLong(KEY_CACHED_WEATHER_FETCH_MS, 0L)
        val hasJson = !prefs.getString(KEY_CACHED_WEATHER_JSON, null).isNullOrBlank()
        val now = System.currentTimeMillis()
        // The cache is stale when its age falls outside 0 to 1,500,000 ms, which is 25 minutes. A
        // zero fetch time gives a huge age, and a fetch time in the future gives a negative age,
        // so both count as stale.
        val stale = now - fetchMs !in 0..1_500_000L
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
        if (mode == MODE_MANUAL) return
        val locSrc = prefs.getString(KEY_CACHED_WEATHER_SOURCE, "").orEmpty()
        val gpsAge = now - prefs.getLong(KEY_LAST_KNOWN_GPS_TIME_MS, 0L)
        // A GPS-sourced cache whose last GPS time is 120,000 ms old counts as recent. Because of
        // the short-circuit, the movement check runs only in that case, and any other source or an
        // older fix triggers a refetch straight away.
        val gpsCheckRecent = locSrc == "gps" && gpsAge in 0..180_000L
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

}
