/*
 * Checks favourite storage and packaged resources. An added favourite must show up in the
 * manager's JSON, and a blank URL must be refused with null. A string, a raw drawable and a layout
 * containing its CarWebView must all resolve by their generated ids.
 */
package com.melnodor.senseysbrowser

import android.app.Application
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeFavoritesManagerTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun addedFavoriteIsInTheJsonAndBlankUrlIsRefused() {
        assertNotNull(HomeFavoritesManager.addFavorite(context, "Example", "https://example.org/page"))
        // The slashes are matched in escaped form because the JSON writer writes '/' as '\/'.
        assertTrue(HomeFavoritesManager.toJsonArrayString(context).contains("https:\\/\\/example.org\\/page"))
        // A URL of only whitespace counts as blank, so addFavorite returns null instead of a
        // favourite.
        assertNull(HomeFavoritesManager.addFavorite(context, "Nothing", "   "))
    }

    @Test
    fun packagedResourcesResolveByTheirIds() {
        assertEquals("Senseys Browser", context.getString(R.string.app_name))
        // openRawResource on a drawable id gives the packaged image bytes; decodeStream returns
        // null if they cannot be decoded as a bitmap.
        val art = context.resources.openRawResource(R.drawable.default_music_canvas).use { BitmapFactory.decodeStream(it) }
        assertNotNull(art)
        val root = LayoutInflater.from(context).inflate(R.layout.activity_browser, null)
        assertNotNull(root.findViewById<CarWebView>(R.id.webView))
    }
}
