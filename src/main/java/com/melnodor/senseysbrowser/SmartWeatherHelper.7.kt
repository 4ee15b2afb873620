/*
 * Turns a raw location label into a spoken Turkish phrase meaning "at <place>" and maps numeric
 * weather codes to Turkish descriptions and precipitation/snow checks.
 * formatSpokenLocationInLocative cleans the label, falls back to a generic phrase for
 * placeholders, picks a core place name and hands it to appendTurkishLocativeSuffix. The weather
 * helpers are independent pure lookups with no shared state.
 */
package com.melnodor.senseysbrowser

class SmartWeatherHelper {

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

}
