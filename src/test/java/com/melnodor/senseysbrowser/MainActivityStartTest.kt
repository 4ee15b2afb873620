/*
 * Checks MainActivity's start route and toolbar buttons through the WebView shadow. start builds
 * the activity, with an open_senseys_route extra if one is given, and passes the activity and its
 * CarWebView to the test body. type fills urlInput and clicks btnGo, the same path a user takes.
 * Internal pages are checked by the history URL of the last loadDataWithBaseURL, and typed
 * addresses by lastLoadedUrl.
 */
package com.melnodor.senseysbrowser

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    private fun start(route: String? = null, test: (Activity, CarWebView) -> Unit) {
        val intent = Intent(Intent.ACTION_MAIN)
        // With no extra the activity starts on its home route, as the first test expects.
        if (route != null) intent.putExtra("open_senseys_route", route)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().use { controller ->
            val activity = controller.get()
            test(activity, activity.findViewById<CarWebView>(R.id.webView)!!)
        }
    }

    /**
     * Goes through the real input field and button, so the activity's own address handling decides
     * what is loaded.
     */
    private fun Activity.type(text: String) {
        findViewById<EditText>(R.id.urlInput)!!.setText(text)
        findViewById<Button>(R.id.btnGo)!!.performClick()
    }

    @Test
    fun startsOnHomeAndOpensTheRouteGivenInTheIntent() {
        start { _, webView -> assertEquals("senseys://home", shadowOf(webView).lastLoadDataWithBaseURL.historyUrl) }
        start("senseys://trips") { _, webView -> assertEquals("senseys://trips", shadowOf(webView).lastLoadDataWithBaseURL.historyUrl) }
    }

    @Test
    fun goLoadsTheTypedAddressAndIgnoresABlankOne() = start { activity, webView ->
        activity.type("example.org/page")
        assertEquals("https://example.org/page", shadowOf(webView).lastLoadedUrl)
        // A blank entry loads nothing, so lastLoadedUrl still holds the previous address.
        activity.type("   ")
        assertEquals("https://example.org/page", shadowOf(webView).lastLoadedUrl)
        activity.type("hava durumu")
        // Text with a space is treated as a search: it is percent-encoded, the space becoming %20,
        // and appended to SEARCH_URL.
        assertEquals(BrowserController.SEARCH_URL + "hava%20durumu", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInTheHistoryFirst() = start { activity, webView ->
        activity.type("https://example.org/a")
        // The shadow reports no history by default; setting canGoBack sends the back button to the
        // WebView, which goBackInvocations counts.
        shadowOf(webView).setCanGoBack(true)
        activity.findViewById<Button>(R.id.btnBack)!!.performClick()
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun aFavoriteAddedFromTheCurrentPageShowsInTheHomeLayout() = start { activity, webView ->
        activity.type("https://example.org/fav")
        // Gives the shadow a history entry for the page, so the WebView has a current URL when the
        // favourite is added.
        shadowOf(webView).pushEntryToHistory("https://example.org/fav")
        activity.findViewById<Button>(R.id.btnAddCurrentFavorite)!!.performClick()
        activity.findViewById<Button>(R.id.btnTopHome)!!.performClick()
        // Runs pending main-looper work before the home page HTML is read.
        ShadowLooper.idleMainLooper()
        val html = shadowOf(webView).lastLoadDataWithBaseURL.data
        // The favourite is in the page as JSON, hence the escaped slashes.
        assertTrue(html.contains("https:\\/\\/example.org\\/fav"))
    }
}
