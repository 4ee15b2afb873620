package com.melnodor.senseysbrowser

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun startsOnHomeAndOpensTheRouteGivenInTheIntent() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("open_senseys_route", "senseys://trips")
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().use { controller ->
            val activity = controller.get()
            val webView = activity.findViewById<CarWebView>(R.id.webView)
            assertEquals("senseys://trips", shadowOf(webView).lastLoadDataWithBaseURL.historyUrl)
        }
    }
}
