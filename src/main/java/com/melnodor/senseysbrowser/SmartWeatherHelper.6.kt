/*
 * Builds a spoken Turkish weather briefing for a driver from a cached forecast JSON, the user's
 * greeting template and the device clock. composeLiveBriefingWithoutWelcome reads the cached
 * forecast from shared preferences, parses it with extractForecastInsights, and picks a template.
 * It then hands that template to renderGreetingTemplate, or returns a fixed no-data sentence when
 * no current temperature is known. renderGreetingTemplate cuts out the clauses the user switched
 * off, fills the placeholders and tidies the punctuation that empty substitutions leave behind.
 * The smaller helpers supply the place name, a salutation chosen by the hour and a "day month
 * weekday" date phrase; the cache is only read here, never written.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

// Part 6 of 8 of the SmartWeatherHelper class. This part builds the spoken
// live weather briefing, strips greeting wording from templates, fills template placeholders
// and produces Turkish day, month and time-of-day phrases. Members declared in other parts
// that this part uses:
//   private fun resolveTargetCoordinatesFast(appCtx: Context): ResolvedLocation
//   private fun isMeaningfulPlaceLabel(label: String): Boolean
//   private fun extractForecastInsights(root: JSONObject): ForecastInsights
//   fun formatSpokenLocationInLocative(rawLocationLabel: String): String
//   private class ForecastInsights
class SmartWeatherHelper {

    private companion object {
        const val PREFS_NAME = "senseys_smart_weather_prefs"
        const val KEY_LAST_WEATHER_JSON = "cached_weather_raw_json"
        const val KEY_LAST_WEATHER_FETCHED_AT_MS = "cached_weather_fetch_ms"
        /**
         * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
         */
        const val CACHE_TTL_MS: Long = 6L * 60L * 60L * 1000L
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
        val cachedRaw = prefs.getString(KEY_LAST_WEATHER_JSON, null)
        val cachedMs = prefs.getLong(KEY_LAST_WEATHER_FETCHED_AT_MS, 0L)
        val cacheAge = System.currentTimeMillis() - cachedMs
        // A stored timestamp of 0 means nothing was ever cached. For example, a forecast fetched 5
        // hours ago has an age of 18,000,000 ms, which is within the limit, so it is usable.
        val cacheUsable = !cachedRaw.isNullOrBlank() && cachedMs > 0L && cacheAge <= CACHE_TTL_MS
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

}
