/*
 * Persists the browser's home-screen layout and its favorites list in one private
 * SharedPreferences file. The slot and favorite lists are stored as JSON strings, and the slot
 * count and favorites-bar flag as plain values. Every reader falls back to built-in defaults when
 * a value is missing, blank or unparsable, so callers get a usable result instead of an error.
 * Layout setters read the current state, change it, write it with apply and return a fresh
 * snapshot from buildHomeLayoutJson. Favorites changes rewrite the whole list, and guessIconForUrl
 * supplies emoji icons for both custom slots and favorites.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Keeps no in-memory cache: every call reads the preferences again, so a value written with apply
 * is visible to the next call at once.
 */
object HomeFavoritesManager {
    private const val PREFS_NAME = "senseys_home_favorites_prefs"
    /**
     * Renaming any of these keys makes existing stored values unreadable, and the defaults come
     * back.
     */
    private const val KEY_FAVORITES_JSON = "home_favorites_list_v1"
    private const val KEY_HOME_SLOT_COUNT = "home_main_slot_count_v1"
    private const val KEY_HOME_SLOTS_JSON = "home_main_slots_v1"
    private const val KEY_SHOW_FAVORITES_BAR = "home_show_favorites_bar_v1"

    /**
     * Slot lists are always read, written and reported with exactly this many entries, whatever
     * visible count is chosen.
     */
    const val MAX_SLOT_COUNT = 10
    const val DEFAULT_SLOT_COUNT = 6

    /**
     * setSlotCount uses its own when with the same values, so both places must change together.
     */
    private val VALID_SLOT_COUNTS = setOf(6, 8, 10)
    // Slot types that are no longer offered; stored ones are loaded as "empty".
    private val REMOVED_LEGACY_SLOT_TYPES = setOf("apps", "gemini", "chatgpt", "ram_boost")
    /**
     * The entry at index i is the default type for slot i. The first DEFAULT_SLOT_COUNT entries
     * are also what isDefaultHomeLayout compares against.
     */
    private val DEFAULT_SLOT_TYPES = listOf(
        "youtube",
        "ytmusic",
        "assistant",
        "livetv",
        "radio",
        "senseys",
        "music",
        "weather_brief",
        "welcome",
        "settings"
    )

    /**
     * updateHomeSlot fills the custom fields only for type "custom". For every other type they
     * stay empty strings.
     */
    data class HomeSlotConfig(
        val type: String,
        val customTitle: String = "",
        val customDesc: String = "",
        val customUrl: String = "",
        val customIcon: String = ""
    )

    data class FavoriteItem(
        val id: String,
        val title: String,
        val url: String,
        val icon: String
    )

    fun getSlotCount(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getInt(KEY_HOME_SLOT_COUNT, DEFAULT_SLOT_COUNT)
        // A stored value outside the valid set, for example 7, is reported as 6.
        return if (VALID_SLOT_COUNTS.contains(saved)) saved else DEFAULT_SLOT_COUNT
    }

    fun setSlotCount(context: Context, count: Int): String {
        // Any count other than 8 or 10 is saved as 6, for example 7, 0 or -1.
        val normalized = when (count) {
            8, 10 -> count
            else -> 6
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_HOME_SLOT_COUNT, normalized)
            .apply()
        return buildHomeLayoutJson(context)
    }

    fun getDefaultHomeSlots(): List<HomeSlotConfig> {
        return DEFAULT_SLOT_TYPES.map { type -> HomeSlotConfig(type = type) }
    }

    fun getHomeSlots(context: Context): List<HomeSlotConfig> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonStr = prefs.getString(KEY_HOME_SLOTS_JSON, null)

        if (jsonStr.isNullOrBlank()) {
            return getDefaultHomeSlots()
        }

        // Always builds exactly MAX_SLOT_COUNT entries. If the stored array has 3 objects, slots 3
        // to 9 take DEFAULT_SLOT_TYPES[3..9], "livetv" through "settings". Entries past index 9
        // are ignored.
        return try {
            val array = JSONArray(jsonStr)
            val list = mutableListOf<HomeSlotConfig>()
            for (i in 0 until MAX_SLOT_COUNT) {
                val obj = array.optJSONObject(i)
                if (obj != null) {
                    val rawType = obj.optString("type", "").trim()
                    val fallbackType = DEFAULT_SLOT_TYPES.getOrElse(i) { "empty" }
                    // A blank type takes the default for its index, a legacy type becomes "empty",
                    // and any other string passes through unchanged.
                    val type = if (rawType.isEmpty()) fallbackType
                               else if (REMOVED_LEGACY_SLOT_TYPES.contains(rawType)) "empty"
                               else rawType

                    list.add(
                        HomeSlotConfig(
                            type = type,
                            customTitle = obj.optString("customTitle", "").trim(),
                            customDesc = obj.optString("customDesc", "").trim(),
                            customUrl = obj.optString("customUrl", "").trim(),
                            customIcon = obj.optString("customIcon", "").trim()
                        )
                    )
                } else {
                    list.add(HomeSlotConfig(type = DEFAULT_SLOT_TYPES.getOrElse(i) { "empty" }))
                }
            }
            list
        } catch (e: Exception) {
            // If the stored text is not a JSON array, the whole layout is reported as default. The
            // bad string stays stored until the next save replaces it.
            getDefaultHomeSlots()
        }
    }

    private fun saveHomeSlots(context: Context, slots: List<HomeSlotConfig>) {
        val array = JSONArray()
        for (i in 0 until MAX_SLOT_COUNT) {
            // Pads a shorter list with "empty" slots and drops anything past MAX_SLOT_COUNT, so
            // the stored array always has ten entries.
            val slot = slots.getOrElse(i) { HomeSlotConfig(type = "empty") }
            val obj = JSONObject().apply {
                put("type", slot.type)
                put("customTitle", slot.customTitle)
                put("customDesc", slot.customDesc)
                put("customUrl", slot.customUrl)
                put("customIcon", slot.customIcon)
            }
            array.put(obj)
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_HOME_SLOTS_JSON, array.toString())
            .apply()
    }

    fun updateHomeSlot(
        context: Context,
        slotIndex: Int,
        type: String,
        customTitle: String = "",
        customDesc: String = "",
        customUrl: String = ""
    ): String {
        // An out-of-range index changes nothing and just returns the current layout.
        if (slotIndex !in 0 until MAX_SLOT_COUNT) return buildHomeLayoutJson(context)

        val slots = getHomeSlots(context).toMutableList()
        // Lowercases and trims the type, and a blank type means "empty".
        val normalizedType = type.trim().lowercase().ifEmpty { "empty" }

        if (normalizedType == "custom") {
            var cleanedUrl = customUrl.trim()
            if (cleanedUrl.isNotEmpty() && 
                !cleanedUrl.startsWith("http://", true) && 
                !cleanedUrl.startsWith("https://", true) &&
                !cleanedUrl.startsWith("senseys://", true)) {
                cleanedUrl = "https://$cleanedUrl"
            }

            val finalTitle = customTitle.trim().ifEmpty {
                val domain = cleanedUrl.removePrefix("https://").removePrefix("http://")
                    .removePrefix("www.").removePrefix("m.").substringBefore("/")
                domain.replaceFirstChar { it.uppercase() }.ifEmpty { "Özel Kısayol" }
            }

            val finalDesc = customDesc.trim().ifEmpty {
                cleanedUrl.removePrefix("https://").removePrefix("http://")
                    .removePrefix("www.").substringBefore("/").ifEmpty { "Özel bağlantı" }
            }

            val customIcon = guessIconForUrl(cleanedUrl)
            // A blank URL turns the slot into "empty", even though the title and description were
            // computed.
            slots[slotIndex] = HomeSlotConfig(
                type = if (cleanedUrl.isEmpty()) "empty" else "custom",
                customTitle = finalTitle,
                customDesc = finalDesc,
                customUrl = cleanedUrl,
                customIcon = customIcon
            )
        } else {
            // Choosing any non-custom type clears the custom fields that were stored for this
            // slot.
            slots[slotIndex] = HomeSlotConfig(type = normalizedType)
        }

        saveHomeSlots(context, slots)
        return buildHomeLayoutJson(context)
    }

    fun isFavoritesBarVisible(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_SHOW_FAVORITES_BAR, true)
    }

    fun setFavoritesBarVisible(context: Context, visible: Boolean): String {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_SHOW_FAVORITES_BAR, visible)
            .apply()
        return buildHomeLayoutJson(context)
    }

    fun resetHomeLayoutToDefault(context: Context): String {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(KEY_HOME_SLOTS_JSON)
            .putInt(KEY_HOME_SLOT_COUNT, DEFAULT_SLOT_COUNT)
            .putBoolean(KEY_SHOW_FAVORITES_BAR, true)
            .apply()
        return buildHomeLayoutJson(context)
    }

    fun isDefaultHomeLayout(context: Context): Boolean {
        // Only the slot types of the first DEFAULT_SLOT_COUNT slots are checked. Slots 6 to 9 and
        // all custom fields are ignored.
        if (!isFavoritesBarVisible(context)) return false
        if (getSlotCount(context) != DEFAULT_SLOT_COUNT) return false
        val currentSlots = getHomeSlots(context)
        for (i in 0 until DEFAULT_SLOT_COUNT) {
            if (currentSlots.getOrNull(i)?.type != DEFAULT_SLOT_TYPES[i]) return false
        }
        return true
    }

    /**
     * Produces {"slotCount", "showFavoritesBar", "isDefault", "slots"}, where "slots" always holds
     * MAX_SLOT_COUNT entries even when slotCount is 6. Each getter reads the preferences again.
     */
    fun buildHomeLayoutJson(context: Context): String {
        val slots = getHomeSlots(context)
        val slotsArray = JSONArray().apply {
            slots.forEach { slot ->
                put(JSONObject().apply {
                    put("type", slot.type)
                    put("customTitle", slot.customTitle)
                    put("customDesc", slot.customDesc)
                    put("customUrl", slot.customUrl)
                    put("customIcon", slot.customIcon)
                })
            }
        }

        return JSONObject().apply {
            put("slotCount", getSlotCount(context))
            put("showFavoritesBar", isFavoritesBarVisible(context))
            put("isDefault", isDefaultHomeLayout(context))
            put("slots", slotsArray)
        }.toString()
    }

    fun getFavorites(context: Context): List<FavoriteItem> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonStr = prefs.getString(KEY_FAVORITES_JSON, null)

        // Only a missing or blank string gives the default Google favorite. A stored "[]" is not
        // blank and yields an empty list.
        if (jsonStr.isNullOrBlank()) {
            return getDefaultFavorites()
        }

        return try {
            val array = JSONArray(jsonStr)
            val list = mutableListOf<FavoriteItem>()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                // A missing id is replaced with a random UUID on every read, so that id stays
                // stable only once the list is saved again.
                val id = obj.optString("id").ifBlank { UUID.randomUUID().toString() }
                val title = obj.optString("title").trim()
                val url = obj.optString("url").trim()
                val icon = obj.optString("icon").ifBlank { guessIconForUrl(url) }

                // Entries without a title or URL are dropped on read and disappear at the next
                // save.
                if (title.isNotEmpty() && url.isNotEmpty()) {
                    list.add(FavoriteItem(id, title, url, icon))
                }
            }
            list
        } catch (e: Exception) {
            getDefaultFavorites()
        }
    }

    /**
     * Returned whenever nothing is stored or the stored text fails to parse.
     */
    private fun getDefaultFavorites(): List<FavoriteItem> {
        return listOf(
            FavoriteItem("fav_google", "Google", "https://www.google.com", "🌐")
        )
    }

    /**
     * Overwrites the whole stored list, so readers see exactly this order and content.
     */
    private fun saveFavorites(context: Context, list: List<FavoriteItem>) {
        val array = JSONArray()
        list.forEach { fav ->
            val obj = JSONObject().apply {
                put("id", fav.id)
                put("title", fav.title)
                put("url", fav.url)
                put("icon", fav.icon)
            }
            array.put(obj)
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_FAVORITES_JSON, array.toString())
            .apply()
    }

    fun addFavorite(context: Context, rawTitle: String, rawUrl: String): FavoriteItem? {
        var cleanedUrl = rawUrl.trim()
        // A blank URL is rejected with null, and nothing is written.
        if (cleanedUrl.isEmpty()) return null

        if (!cleanedUrl.startsWith("http://", true) &&
            !cleanedUrl.startsWith("https://", true) &&
            !cleanedUrl.startsWith("senseys://", true)) {
            cleanedUrl = "https://$cleanedUrl"
        }

        // Unlike updateHomeSlot there is no fallback text, so a URL with an empty host gives an
        // empty title. getFavorites then skips that entry on the next read.
        val cleanedTitle = rawTitle.trim().ifEmpty {
            val domain = cleanedUrl.removePrefix("https://").removePrefix("http://")
                .removePrefix("www.").removePrefix("m.").substringBefore("/")
            domain.replaceFirstChar { it.uppercase() }
        }

        val current = getFavorites(context).toMutableList()
        // URL matching ignores case. On a match, the entry is replaced in place and keeps its id
        // and position, so re-adding a URL updates it instead of duplicating it.
        val matchIndex = current.indexOfFirst { it.url.equals(cleanedUrl, true) }
        val newItem = FavoriteItem(
            id = if (matchIndex >= 0) current[matchIndex].id else "fav_${System.currentTimeMillis()}",
            title = cleanedTitle,
            url = cleanedUrl,
            icon = guessIconForUrl(cleanedUrl)
        )

        if (matchIndex >= 0) {
            current[matchIndex] = newItem
        } else {
            current.add(newItem)
        }
        saveFavorites(context, current)
        return newItem
    }

    fun removeFavorite(context: Context, id: String) {
        // Removes every entry with this id. If nothing was stored, the default list is written out
        // explicitly. Removing "fav_google" from that default stores "[]", which then reads as an
        // empty list instead of the default.
        val current = getFavorites(context).filter { it.id != id }
        saveFavorites(context, current)
    }

    /**
     * Serialises the list as getFavorites normalised it, including generated ids and guessed
     * icons. The result is not written back to storage.
     */
    fun toJsonArrayString(context: Context): String {
        val list = getFavorites(context)
        val array = JSONArray().apply {
            list.forEach { fav ->
                put(JSONObject().apply {
                    put("id", fav.id)
                    put("title", fav.title)
                    put("url", fav.url)
                    put("icon", fav.icon)
                })
            }
        }
        return array.toString()
    }

    fun guessIconForUrl(url: String): String {
        val lowerUrl = url.lowercase()
        return when {
            lowerUrl.contains("senseys://music") -> "🎶"
            lowerUrl.contains("senseys://trips") -> "🧭"
            lowerUrl.contains("senseys://apps") -> "📱"
            lowerUrl.contains("senseys://livetv") -> "📺"
            lowerUrl.contains("senseys://radio") -> "📻"
            lowerUrl.contains("gemini") -> "✨"
            lowerUrl.contains("chatgpt") || lowerUrl.contains("openai") -> "🤖"
            lowerUrl.contains("youtube") -> "▶️"
            lowerUrl.contains("spotify") -> "🎧"
            lowerUrl.contains("whatsapp") -> "💬"
            lowerUrl.contains("instagram") -> "📸"
            lowerUrl.contains("twitter") || lowerUrl.contains("x.com") -> "🐦"
            lowerUrl.contains("mackolik") || lowerUrl.contains("spor") || lowerUrl.contains("fanatik") -> "⚽"
            lowerUrl.contains("haber") || lowerUrl.contains("ntv") || lowerUrl.contains("sozcu") || lowerUrl.contains("hurriyet") -> "📰"
            lowerUrl.contains("hava") || lowerUrl.contains("mgm") || lowerUrl.contains("weather") -> "🌤️"
            lowerUrl.contains("maps") || lowerUrl.contains("harita") -> "🗺️"
            lowerUrl.contains("google") -> "🌐"
            else -> "⭐"
        }
    }
}
