/*
 * Robolectric tests of the weather features against StandInServer's weather and geocoding answers,
 * with a last known GPS fix set and no platform geocoder. refreshWeather forces a refresh and
 * blocks until its callback runs. The tests then check the home page's injected script for the
 * place and temperature, the settings dialog's manual-city search and the spoken weather brief.
 */
package com.melnodor.senseysbrowser

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.melnodor.senseysbrowser.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowGeocoder
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandInServer.start()
        // Resetting the voice manager's engine fields makes awaitSpoken read the engine made for
        // this test.
        freshWelcomeVoice()
        // This device has no platform geocoder: place names come from the geocoding servers alone.
        ShadowGeocoder.setIsPresent(false)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.9905; longitude = 29.0288; accuracy = 10f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
    }

    private fun refreshWeather(context: Context) {
        // The callback counts the latch down, and 20 s without it fails assertTrue. Idling
        // afterwards runs what the refresh queued on the main looper.
        val done = CountDownLatch(1)
        SmartWeatherHelper.refreshWeatherAsync(context, true) { done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Walks the views depth-first, parent before children, so they come in layout order. The
     * settings test relies on that order for its two EditTexts and for its last plain TextView.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test
    fun theHomePageShowsTheWeatherOfTheStandInsPlace() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val webView = controller.get().findViewById<CarWebView>(R.id.webView)!!
            refreshWeather(controller.get())
            // The update listeners run right after the refresh's own callback.
            val end = System.currentTimeMillis() + 5000
            // Polls for up to 5 s until the last evaluated script mentions 'weather' in single
            // quotes. Only the last script is seen, so a later, unrelated script would hide the
            // weather one.
            while (shadowOf(webView).lastEvaluatedJavascript?.contains("'weather'") != true && System.currentTimeMillis() < end) {
                Thread.sleep(20); ShadowLooper.idleMainLooper()
            }
            val shown = shadowOf(webView).lastEvaluatedJavascript
            val summary = SmartWeatherHelper.getWeatherStatusSummary(app)
            assertTrue(summary.isReady)
            assertTrue(shown, shown.contains("İstanbul") && shown.contains("${summary.currentTempC}°C"))
        }
    }

    @Test
    fun theSettingsDialogSavesAFoundCityAndKeepsItForOneNotFound() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            controller.get().findViewById<Button>(R.id.btnSettings)!!.performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val all = views(dialog.window!!.decorView)
            all.filterIsInstance<RadioButton>().first { it.text.contains("şehir") }.performClick()
            // Destructuring takes the first two EditTexts as city and province and fails if there
            // are fewer than two.
            val (city, province) = all.filterIsInstance<EditText>()
            val result = all.filterIsInstance<TextView>().filter { it !is Button && it !is EditText && it !is RadioButton }.last()

            fun save(place: String, prov: String): String {
                city.setText(place); province.setText(prov)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                val end = System.currentTimeMillis() + 15_000
                // Waits up to 15 s while the result reads Aranıyor...; if that text never appears,
                // the result is read at once.
                while (result.text.toString() == "Aranıyor..." && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
                return result.text.toString()
            }

            assertTrue(save("Kadıköy", "İstanbul"), SmartWeatherHelper.getManualCityName(app).contains("Kadıköy"))
            assertEquals(SmartWeatherHelper.LOC_MODE_MANUAL, SmartWeatherHelper.getLocationMode(app))
            // The test expects Yokköy to match nowhere, which must leave the saved city as
            // Kadıköy.
            val refused = save("Yokköy", "")
            assertTrue(refused, refused.contains("bulunamadı"))
            assertTrue(SmartWeatherHelper.getManualCityName(app).contains("Kadıköy"))
        }
    }

    @Test
    fun theWeatherBriefSpeaksTheComputedTemperature() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            refreshWeather(controller.get())
            val temp = SmartWeatherHelper.getWeatherStatusSummary(app).currentTempC!!
            val webView = controller.get().findViewById<CarWebView>(R.id.webView)!!
            val home = shadowOf(webView).getJavascriptInterface("SenseysHomeBridge") as BrowserController.HomeBridge
            home.openSlot("""{"type":"weather_brief"}""")
            val spoken = awaitSpoken(1)
            // single() also requires that exactly one text was spoken.
            assertTrue(spoken.toString(), spoken.single().contains("$temp"))
        }
    }
}
