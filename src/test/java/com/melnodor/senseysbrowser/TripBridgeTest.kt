/*
 * Robolectric tests of SenseysTripBridge, with GPS fixes fed through the shadow LocationManager.
 * setUp points the http and https proxies at port 9 on this machine, grants location and enables
 * GPS. It also deletes each trip that the long-lived tracker kept from earlier tests, and tearDown
 * cancels any recording. driveAndFinish records one short trip. The tests then check its distance,
 * the files shared through chooser intents, the clipboard and a backup round trip, as well as
 * break and cancel, notes, config and auto-start on a car connection.
 */
package com.melnodor.senseysbrowser

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TripBridgeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val bridge = SenseysTripBridge(app) {}
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun setUp() {
        // StandInServer.start() is not called here, so outside requests go to port 9 rather than
        // to its answers.
        for (p in listOf("http", "https")) { System.setProperty("$p.proxyHost", "127.0.0.1"); System.setProperty("$p.proxyPort", "9") }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The tracker object outlives a test's application: this one starts with no trips.
        JSONObject(bridge.getDashboardJson()).getJSONArray("trips").let { trips ->
            for (i in 0 until trips.length()) bridge.deleteTrip(trips.getJSONObject(i).getString("id"))
        }
    }

    /**
     * The tracker outlives the test's application, so a recording left running would carry into
     * the next test.
     */
    @After
    fun tearDown() { bridge.cancelTrip() }

    private fun dashboard(json: String) = JSONObject(json)
    private fun trips(json: String = bridge.getDashboardJson()) = dashboard(json).getJSONArray("trips")

    /**
     * The fix's time is wall-clock, and its elapsedRealtimeNanos comes from Robolectric's
     * SystemClock, which the timed idleMainLooper advances. Idling afterwards runs whatever the
     * fix queued on the main looper.
     */
    private fun fix(lat: Double, lon: Double) {
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
        ShadowLooper.idleMainLooper()
    }

    /** Start, three steps of 100 m, 2.1 s apart on the clock (under the tracker's speed gate), finish. */
    private fun driveAndFinish(): JSONObject {
        bridge.startTrip()
        ShadowLooper.idleMainLooper()
        // Four fixes, 0.0009° of latitude apart: 0.0009 × about 111,195 m per degree ≈ 100 m a
        // step, or 300 m in all, which the first test accepts within ±30 m. At 100 m per 2.1 s the
        // speed is about 48 m/s, or 171 km/h.
        for (i in 0..3) {
            // The real sleep moves Location.time (System.currentTimeMillis), and the looper
            // advance moves elapsedRealtime, so both clocks agree on 2.1 s.
            if (i > 0) { Thread.sleep(2100); ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS) }
            fix(41.0 + i * 0.0009, 29.0)
        }
        // The ids known before finishing let the new trip be picked out; single() fails unless
        // exactly one new id appears.
        val before = trips().let { t -> (0 until t.length()).map { t.getJSONObject(it).getString("id") } }
        val after = dashboard(bridge.finishTrip()).getJSONArray("trips")
        return (0 until after.length()).map { after.getJSONObject(it) }.single { it.getString("id") !in before }
    }

    /** The shared intent inside the chooser that the tracker started, itself or through MusicPermissionActivity. */
    private fun sharedIntent(): Intent {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            // nextStartedActivity takes the oldest started intent off Robolectric's queue, so each
            // call consumes one share, in the order the bridge calls were made.
            val started = shadowOf(app).nextStartedActivity
            if (started != null) {
                val chooser = if (started.action == Intent.ACTION_CHOOSER) started
                    else started.getParcelableExtra("extra_chooser_intent", Intent::class.java)!!
                return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            }
            Thread.sleep(20)
        }
        throw AssertionError("nothing was shared")
    }

    private fun streamOf(shared: Intent): Uri = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    private fun read(uri: Uri): ByteArray = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    @Test
    fun aDriveIsRecordedWithItsDistanceAndCanBeSharedExportedAndBackedUp() {
        val trip = driveAndFinish()
        val id = trip.getString("id")
        assertEquals(300.0, trip.getDouble("totalDistanceMeters"), 30.0)
        assertTrue(trip.getJSONArray("routePoints").length() >= 3)

        bridge.shareTripCard(id)
        val card = sharedIntent()
        assertEquals("image/png", card.type)
        val png = read(streamOf(card))
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.size))

        bridge.exportTripGpx(id)
        val gpx = String(read(streamOf(sharedIntent())))
        assertEquals(trip.getJSONArray("routePoints").length(), Regex("<trkpt ").findAll(gpx).count())
        // 41.0018 is the third fix, 41.0 + 2 × 0.0009; only this prefix is matched, so the GPX may
        // print further digits.
        assertTrue(gpx, gpx.contains("lat=\"41.0018"))

        bridge.exportTripsCsv("all")
        val csv = String(read(streamOf(sharedIntent()))).trim().lines()
        // The CSV must hold exactly one line more than the single trip recorded here.
        assertEquals(2, csv.size)

        bridge.copyTripText(id)
        ShadowLooper.idleMainLooper()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        assertTrue(clip!!.getItemAt(0).text.isNotBlank())

        bridge.exportBackupJson()
        // The backup's URI is kept and handed back to the import below after the trip is deleted,
        // so the restore must bring back the same id and distance.
        val backup = streamOf(sharedIntent())
        bridge.deleteTrip(id)
        assertEquals(0, trips().length())
        // The backup picker answers with the file, as the system picker would.
        bridge.importBackupJson()
        val picker = shadowOf(app).nextStartedActivity
        // The picker intent that importBackupJson started launches MusicPermissionActivity. That
        // activity's own request for a result is then answered with RESULT_OK and the backup URI.
        val helper = Robolectric.buildActivity(MusicPermissionActivity::class.java, picker).setup().get()
        shadowOf(helper).receiveResult(shadowOf(helper).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(backup))
        val end = System.currentTimeMillis() + 5000
        // The list is polled for up to 5 s until the restored trip appears.
        while (trips().length() == 0 && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertEquals(id, trips().getJSONObject(0).getString("id"))
        assertEquals(trip.getDouble("totalDistanceMeters"), trips().getJSONObject(0).getDouble("totalDistanceMeters"), 0.01)
    }

    @Test
    fun breakCancelAndRefusedActionsAnswerWithTheDashboard() {
        // Finishing with nothing recording still answers with the dashboard, which is not
        // recording, and saves no trip.
        assertFalse(dashboard(bridge.finishTrip()).getJSONObject("active").getBoolean("isRecording"))
        assertEquals(0, trips().length())

        bridge.startTrip()
        // Each toggleBreak flips isOnBreak, so the second call brings it back to false.
        assertTrue(dashboard(bridge.toggleBreak()).getJSONObject("active").getBoolean("isOnBreak"))
        assertFalse(dashboard(bridge.toggleBreak()).getJSONObject("active").getBoolean("isOnBreak"))
        assertFalse(dashboard(bridge.cancelTrip()).getJSONObject("active").getBoolean("isRecording"))
        assertEquals(0, trips().length())
    }

    @Test
    fun notesConfigAndDeleteAreKept() {
        val id = driveAndFinish().getString("id")
        val noted = trips(bridge.saveTripNote(id, "Deniz kenarı")).let { t -> (0 until t.length()).map { t.getJSONObject(it) } }
        assertEquals("Deniz kenarı", noted.single { it.getString("id") == id }.getString("customNote"))
        // The limit is checked in both the returned dashboard and TripTrackerManager.getConfig, so
        // merely echoing the input would not pass.
        val cfg = dashboard(bridge.saveTripConfig("""{"speedLimitKmh":110,"autoStartOnCarConnect":false}""")).getJSONObject("config")
        assertEquals(110, cfg.getInt("speedLimitKmh"))
        assertEquals(110, TripTrackerManager.getConfig(app).speedLimitKmh)
        val left = trips(bridge.deleteTrip(id))
        assertTrue((0 until left.length()).none { left.getJSONObject(it).getString("id") == id })
    }

    @Test
    fun aCarConnectionStartsATripWhenAutoStartIsOn() {
        // Disconnecting first makes the connection below a new arrival for the voice manager,
        // whose state outlives the application. The last disconnect keeps the next test from
        // starting connected, and tearDown's cancelTrip ends the trip started here.
        WelcomeVoiceManager.onCarDisconnected(app)
        bridge.saveTripConfig("""{"autoStartOnCarConnect":true}""")
        WelcomeVoiceManager.onCarConnectedOrOpened(app, "bt_car_device")
        ShadowLooper.idleMainLooper()
        assertTrue(TripTrackerManager.isActive())
        WelcomeVoiceManager.onCarDisconnected(app)
    }
}
