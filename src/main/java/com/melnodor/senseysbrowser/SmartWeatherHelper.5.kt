/*
 * Keeps a weather cache in a private SharedPreferences file and turns it into a status summary and
 * a spoken Turkish greeting. A fetch step requests an Open-Meteo forecast over HTTP and stores the
 * raw JSON with its fetch time, coordinates, label and source. The readers,
 * getWeatherStatusSummary and composeGreetingSpeech, never fetch; they use the cached JSON only
 * while it is at most six hours old. Both pass it through extractForecastInsights, which merges
 * the current, hourly and daily blocks into one ForecastInsights. The writer and the readers must
 * agree on the preference file name and key names.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

object SmartWeatherHelper {

    // ----------------------------------------------------------------
    // 4) Açık Meteo ile Veri Okuma ve Cache Yönetimi
    // ----------------------------------------------------------------
    private fun fetchOpenMeteoAndSave(appCtx: Context, lat: Double, lon: Double, cityLabel: String, source: String) {
        // The writer and both readers open this same file name, so renaming it here alone would
        // leave the readers with an empty cache.
        val prefs = appCtx.getSharedPreferences("senseys_smart_weather_prefs", Context.MODE_PRIVATE)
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
                    .putString("cached_weather_raw_json", response)
                    .putLong("cached_weather_fetch_ms", now)
                    .putFloat("cached_weather_lat", lat.toFloat())
                    .putFloat("cached_weather_lon", lon.toFloat())
                    .putString("cached_weather_city_label", cityLabel)
                    .putString("cached_weather_loc_source", source)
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
        val prefs = appCtx.getSharedPreferences("senseys_smart_weather_prefs", Context.MODE_PRIVATE)
        
        // Hava verisi yalnızca önbellekten okunur.
        val targetData = resolveTargetCoordinatesFast(appCtx)
        val displayLabel = cleanDisplayLocationLabel(targetData.label)
        val mode = getLocationMode(appCtx)
        val hasPerms = hasLocationPermission(appCtx)

        val rawCachedJson = prefs.getString("cached_weather_raw_json", null)
        val fetchMs = prefs.getLong("cached_weather_fetch_ms", 0L)
        // The limit is 6 × 60 × 60 × 1000 = 21,600,000 ms. A fetch time in the future gives a
        // negative age and still counts as valid.
        val isCacheValid = (System.currentTimeMillis() - fetchMs) <= (6 * 60 * 60 * 1000L)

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
            currentWeatherCode = currentCodeVal,
            currentConditionDesc = condTxt,
            isCurrentlyRaining = currentlyPrecip,
            safetyWarningNote = safetyWarn,
            todayMaxTempC = maxT,
            todayMinTempC = minT,
            upcomingPrecipSentence = upcomingRainPrecip,
            willRainSoon = hasUpcomingRain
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
        val prefs = appCtx.getSharedPreferences("senseys_smart_weather_prefs", Context.MODE_PRIVATE)
        val rawJson = prefs.getString("cached_weather_raw_json", null)
        val fetchMs = prefs.getLong("cached_weather_fetch_ms", 0L)
        // This uses the same six-hour rule as getWeatherStatusSummary, so the summary and the
        // speech agree on whether weather data exists.
        val isCacheValid = !rawJson.isNullOrBlank() && fetchMs > 0L && (System.currentTimeMillis() - fetchMs) <= (6 * 60 * 60 * 1000L)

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
                template = "Bugün {tarih}, Hava {konum} şu an {derece} derece, gün içerisinde en düşük sıcaklık {min}, en yüksek sıcaklık {max} derece olacak. {yagis} İyi ve dikkatli sürüşler",
                salutation = timeGreet,
                userName = userTitle,
                dateText = datePhrase,
                locInLocative = locInLocative,
                plainCity = plainCity,
                insights = forecastData,
                anySmartAddon = anySmartAddon,
                includeCurrentWeather = showCurrent,
                includeRainAlert = showRainFcast,
                includeDailySummary = showDailySum,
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
            template = targetTemplate,
            salutation = timeGreet,
            userName = userTitle,
            dateText = datePhrase,
            locInLocative = locInLocative,
            plainCity = plainCity,
            insights = forecastData,
            anySmartAddon = anySmartAddon,
            includeCurrentWeather = showCurrent,
            includeRainAlert = showRainFcast,
            includeDailySummary = showDailySum,
            forPreview = forPreview
        )
    }
}
