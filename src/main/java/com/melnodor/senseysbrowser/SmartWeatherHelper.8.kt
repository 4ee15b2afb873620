/*
 * Declares weather data holders: a public status summary whose readings may each be missing, and
 * two private records for a location query as parsed and as resolved to coordinates.
 */
package com.melnodor.senseysbrowser

class SmartWeatherHelper {
    /**
     * The type allows any reading to be null whatever hasData says, so readers should check each
     * field.
     */
    data class WeatherStatusSummary(
        val hasData: Boolean,
        val locationLabel: String,
        val locationMode: String,
        val hasLocationPermission: Boolean,
        val currentTempC: Int?,
        val currentDesc: String?,
        val maxTempC: Int?,
        val minTempC: Int?,
        val rainWarningText: String?,
        val updatedMinutesAgo: Int?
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
