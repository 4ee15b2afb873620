/*
 * Checks two app paths under Robolectric: moving to the next radio station sends metadata to a
 * MediaSession, and starting a trip launches TripTrackingService, which posts a foreground
 * notification. RecordingMediaSession keeps the last metadata in a companion field that every
 * session shares, and the radio test reads it straight after nextStation. Before each test, the
 * HTTP and HTTPS proxy system properties are pointed at a closed local port.
 */
package com.melnodor.senseysbrowser

import android.Manifest
import android.app.Application
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSession

/** Robolectric's MediaSession keeps no metadata: this shadow records what the session was given. */
@Implements(MediaSession::class)
class RecordingMediaSession : ShadowMediaSession() {
    /**
     * Static so the test can read it without a handle on the session the engine created; nothing
     * in this file resets it, so it holds the last value any setMetadata call passed.
     */
    companion object { var lastMetadata: MediaMetadata? = null }
    /**
     * Runs in place of the platform method, so the metadata is recorded and not passed on.
     */
    @Implementation
    fun setMetadata(metadata: MediaMetadata?) { lastMetadata = metadata }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaSession::class])
class CarAndServicesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun closedNetwork() {
        // Nothing leaves this machine: outside hosts go to a closed local port.
        for (p in listOf("http", "https")) { System.setProperty("$p.proxyHost", "127.0.0.1"); System.setProperty("$p.proxyPort", "9") }
    }

    @Test
    fun radioPlaybackReachesTheMediaSession() {
        // The metadata is read right after this call with no looper idle, so the test passes only
        // if nextStation sets it synchronously.
        RadioPlayerEngine.nextStation(app)
        // Parsed and written again by JSONObject so the check uses org.json's own escaping, not
        // whatever buildStateJson wrote; the whole string also serves as the failure message.
        val name = org.json.JSONObject(RadioPlayerEngine.buildStateJson()).toString()
        val meta = RecordingMediaSession.lastMetadata
        // Stopped before the asserts, so a failed assert does not leave the engine playing.
        RadioPlayerEngine.stop(app)
        assertNotNull(meta)
        // The session title has to appear somewhere in the state JSON; which key holds it is not
        // pinned.
        assertTrue(name, name.contains(meta!!.getString(MediaMetadata.METADATA_KEY_TITLE)))
    }

    @Test
    fun tripStartPostsTheTripNotification() {
        // Granted before startTrip, so the test covers the path where location access is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        TripTrackerManager.startTrip(app)
        // Robolectric queues started services instead of running them, so the intent is taken from
        // the queue and the service is built from it by hand.
        val started = shadowOf(app).nextStartedService
        assertEquals(TripTrackingService::class.java.name, started.component?.className)
        // create and startCommand run onCreate and then onStartCommand with flags 0 and start id
        // 1.
        val service = Robolectric.buildService(TripTrackingService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        // Cancels the trip started above, after the notification has been checked.
        TripTrackerManager.cancelActiveTrip(app)
    }
}
