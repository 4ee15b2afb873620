package com.melnodor.senseysbrowser

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.speech.tts.TextToSpeech
import org.robolectric.RuntimeEnvironment
import org.junit.After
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
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/** Robolectric's MediaSession keeps no metadata: this shadow records what the session was given. */
@Implements(MediaSession::class)
class RecordingMediaSession : ShadowMediaSession() {
    companion object { var lastMetadata: MediaMetadata? = null }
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

    @After
    fun disconnect() = WelcomeVoiceManager.onCarDisconnected(app)

    private fun carDevice(): BluetoothDevice {
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        val parcel = android.os.Parcel.obtain()
        parcel.writeInt(BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)
        parcel.setDataPosition(0)
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
        return device
    }

    private fun connect(device: BluetoothDevice) {
        CarConnectionReceiver().onReceive(app, Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        ShadowLooper.idleMainLooper()
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        ShadowLooper.idleMainLooper()
    }

    private fun spoken(): List<String> =
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList } ?: emptyList()

    @Test
    fun carBluetoothConnectionGreetsOnceAndNotWhenTheVoiceIsOff() {
        app.getSharedPreferences(WelcomeVoiceManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(WelcomeVoiceManager.KEY_MESSAGE, "Yolunuz açık olsun").apply()
        val device = carDevice()
        connect(device)
        connect(device)
        assertEquals(1, spoken().size)
        assertTrue(spoken()[0], spoken()[0].contains("Yolunuz açık olsun"))

        WelcomeVoiceManager.onCarDisconnected(app)
        app.getSharedPreferences(WelcomeVoiceManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(WelcomeVoiceManager.KEY_ENABLED, false).apply()
        connect(device)
        assertEquals(1, spoken().size)
    }

    @Test
    fun radioPlaybackReachesTheMediaSession() {
        RadioPlayerEngine.nextStation(app)
        val name = org.json.JSONObject(RadioPlayerEngine.buildStateJson()).toString()
        val meta = RecordingMediaSession.lastMetadata
        RadioPlayerEngine.stop(app)
        assertNotNull(meta)
        assertTrue(name, name.contains(meta!!.getString(MediaMetadata.METADATA_KEY_TITLE)))
    }

    @Test
    fun tripStartPostsTheTripNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        TripTrackerManager.startTrip(app)
        val started = shadowOf(app).nextStartedService
        assertEquals(TripTrackingService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(TripTrackingService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        TripTrackerManager.cancelActiveTrip(app)
    }
}
