/*
 * Robolectric tests of the welcome greeting, checked through the texts the shadow TextToSpeech
 * recorded. They cover entering car mode, a car-audio Bluetooth device reaching
 * CarConnectionReceiver, and the welcome dialog's preview. Each test starts with a fresh voice
 * engine and ends with a car disconnect, so no arrival carries over.
 */
package com.melnodor.senseysbrowser

import android.app.AlertDialog
import android.app.Application
import android.app.UiModeManager
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.widget.Button
import android.widget.EditText
import android.view.View
import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WelcomeVoiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun freshVoice() = freshWelcomeVoice()

    @After
    fun disconnect() = WelcomeVoiceManager.onCarDisconnected(app)

    private fun prefs() = app.getSharedPreferences(WelcomeVoiceManager.PREFS_NAME, Context.MODE_PRIVATE)

    private fun carDevice(): BluetoothDevice {
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        // A BluetoothClass is parcelled as one int. Writing AUDIO_VIDEO_CAR_AUDIO and rewinding
        // the parcel gives a class of that device kind for the shadow device.
        val parcel = Parcel.obtain()
        parcel.writeInt(BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)
        parcel.setDataPosition(0)
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
        return device
    }

    /**
     * The receiver is called directly with the ACL intent rather than through a broadcast.
     */
    private fun connect(device: BluetoothDevice) =
        CarConnectionReceiver().onReceive(app, Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))

    private fun disconnect(device: BluetoothDevice) =
        CarConnectionReceiver().onReceive(app, Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))

    @Test
    fun enteringCarModeSpeaksTheSavedMessageWithTheTitle() {
        // commit() writes synchronously, before the greeting reads the values. The test expects
        // the spoken text to carry the saved title as well as the message.
        prefs().edit().putString(WelcomeVoiceManager.KEY_MESSAGE, "Hoş geldin {isim}")
            .putString(WelcomeVoiceManager.KEY_USER_TITLE, "Kaptan").commit()
        // The broadcast is delivered through the main looper, which awaitSpoken idles.
        app.sendBroadcast(Intent(UiModeManager.ACTION_ENTER_CAR_MODE))
        val text = awaitSpoken(1).single()
        assertTrue(text, text.contains("Hoş geldin") && text.contains("Kaptan"))
    }

    @Test
    fun aCarBluetoothDeviceGreetsOncePerArrivalAndNotWithTheVoiceOff() {
        prefs().edit().putString(WelcomeVoiceManager.KEY_MESSAGE, "Yolunuz açık olsun").commit()
        val device = carDevice()
        connect(device)
        // awaitSpoken(n) waits its full 3 s whenever fewer than n texts arrive, so each check
        // below that expects no new greeting costs 3 s.
        assertEquals(listOf("Yolunuz açık olsun"), awaitSpoken(1))
        // A second connect while the device is still connected must not greet again.
        connect(device)
        assertEquals(1, awaitSpoken(2).size)

        disconnect(device)
        Thread.sleep(3500) // the receiver lets the links settle before it ends the arrival
        connect(device)
        assertEquals(2, awaitSpoken(2).size)

        disconnect(device)
        Thread.sleep(3500)
        // With the voice turned off, a new arrival stays silent.
        prefs().edit().putBoolean(WelcomeVoiceManager.KEY_ENABLED, false).commit()
        connect(device)
        assertEquals(2, awaitSpoken(3).size)
    }

    private fun editTexts(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { editTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theDialogSavesTheMessageAndItsPreviewSpeaksWithoutACar() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            activity.findViewById<Button>(R.id.btnWelcomeMessage)!!.performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val message = editTexts(dialog.window!!.decorView).first()
            message.setText("Önizleme mesajı")
            // The neutral button both saves the message and speaks it as a preview, with no car
            // connected.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            assertEquals("Önizleme mesajı", WelcomeVoiceManager.getMessage(app))
            assertTrue(awaitSpoken(1).contains("Önizleme mesajı"))
        }
    }
}
