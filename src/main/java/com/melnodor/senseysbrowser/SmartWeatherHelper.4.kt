/*
 * Resolves readable Turkish place labels for coordinates and decides whether stored weather can be
 * reused, keeping all of its state in one private SharedPreferences file. Coordinate lookups try
 * the device Geocoder, then BigDataCloud, then Nominatim. Each raw answer goes through
 * canonicalizeTurkishPlaceLabel, which strips administrative words and matches the names against
 * TurkeyLocationsData. When every lookup fails, a stored label from an earlier fix is reused if
 * the new point is close enough. IP-based location is cached for twenty minutes.
 * fetchWeatherBlocking compares the target's position, source and the cache age before it calls
 * fetchOpenMeteoAndSave.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.content.SharedPreferences
import android.location.Geocoder
import java.util.Locale
import org.json.JSONObject

object SmartWeatherHelper {

    /**
     * Every key below lives in this one preferences file, which is shared by the GPS label, IP
     * location and weather caches.
     */
    private const val PREFS_NAME = "senseys_smart_weather_prefs"
    private const val KEY_CACHED_WEATHER_JSON = "cached_weather_raw_json"
    private const val KEY_CACHED_WEATHER_FETCH_MS = "cached_weather_fetch_ms"
    private const val KEY_CACHED_WEATHER_LAT = "cached_weather_lat"
    private const val KEY_CACHED_WEATHER_LON = "cached_weather_lon"
    private const val KEY_CACHED_WEATHER_CITY_LABEL = "cached_weather_city_label"
    private const val KEY_CACHED_WEATHER_LOC_SOURCE = "cached_weather_loc_source"
    private const val KEY_LAST_KNOWN_CITY_LABEL = "last_known_city_label"
    private const val KEY_LAST_GEOCODED_GPS_LAT = "last_geocoded_gps_lat"
    private const val KEY_LAST_GEOCODED_GPS_LON = "last_geocoded_gps_lon"
    private const val KEY_LAST_IP_LAT = "last_ip_lat"
    private const val KEY_LAST_IP_LON = "last_ip_lon"
    private const val KEY_LAST_IP_CITY_LABEL = "last_ip_city_label"
    private const val KEY_LAST_IP_FETCH_MS = "last_ip_fetch_ms"

    /**
     * 25 minutes, or 1,500,000 ms; cached weather older than this is fetched again.
     */
    private const val WEATHER_CACHE_MAX_AGE_MS = 25 * 60 * 1000L
    /**
     * The target has to be at least 2.5 km from the cached weather's coordinates to count as a new
     * location.
     */
    private const val WEATHER_CACHE_NEW_LOCATION_METERS = 2500f
    /** IP tabanlı konum önbelleğinin geçerlilik süresi. */
    private const val IP_LOCATION_MAX_AGE_MS = 20 * 60 * 1000L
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
        val api2 = resolveCityNameFromBigDataCloud(lat, lon)
        if (api2 != null) {
            persistGpsLocation(appCtx, lat, lon, api2)
            return api2
        }

        // 3. Yöntem: API yedeği (Nominatim Reverse Geocoding)
        val api3 = resolveCityNameFromNominatimReverse(lat, lon)
        if (api3 != null) {
            persistGpsLocation(appCtx, lat, lon, api3)
            return api3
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
            distanceMetersBetween(lat, lon, lastGpsLat.toDouble(), lastGpsLon.toDouble()) <= 1400f
        ) {
            return lastGpsLabel!!
        }

        // 1. Yöntem: Android'in yerel Geocoder motoru
        val deviceGeocode = resolveCityNameFromAndroidGeocoder(context, lat, lon)
        if (deviceGeocode != null) {
            return deviceGeocode
        }

        // 2. Yöntem: Elde güvenilir Android cihaz geocoder sonucu yoksa API yedekleri.
        val api2 = resolveCityNameFromBigDataCloud(lat, lon)
        if (api2 != null) {
            return api2
        }

        val api3 = resolveCityNameFromNominatimReverse(lat, lon)
        if (api3 != null) {
            return api3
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
            (now - lastFetch in 0..IP_LOCATION_MAX_AGE_MS)
        ) {
            return ResolvedLocation(
                latitude = lastLat.toDouble(),
                longitude = lastLon.toDouble(),
                label = lastCity,
                source = "ip"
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
                        return ResolvedLocation(lat, lon, ipLabel, "ip")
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
                    return ResolvedLocation(lat, lon, ipLabel, "ip")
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
            ) >= WEATHER_CACHE_NEW_LOCATION_METERS

        // GPS dışı bir kaynakla önbelleğe alınmış hava varken GPS konumu geldiyse aynı konumda bile yenile.
        val sourceUpgradeToGps = target.source == "gps" && cachedSource != "gps"
        val sourceUpgradeToMeasuredLocation =
            target.source == "manual" && cachedSource != "manual"
        // Leaving a manual location also invalidates the cache, even at the same spot.
        val sourceDowngradeFromManual =
            target.source != "manual" && cachedSource == "manual"
        val shouldReuseCachedWeather =
            !forceNetwork &&
                !movedSignificantly &&
                !sourceUpgradeToGps &&
                !sourceUpgradeToMeasuredLocation &&
                !sourceDowngradeFromManual &&
                !cachedRaw.isNullOrBlank() &&
                (now - cachedFetchAt) in 0..WEATHER_CACHE_MAX_AGE_MS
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
}
