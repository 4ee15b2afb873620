/*
 * Keeps the welcome-voice settings in SharedPreferences, follows the car signals (car mode, a car
 * Bluetooth device, the main screen opening) and speaks the greeting through Android's
 * TextToSpeech. One car arrival is greeted once: the arrival flag is cleared on disconnect.
 */
package com.melnodor.senseysbrowser

import android.app.UiModeManager
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.util.Locale

object WelcomeVoiceManager {

    const val PREFS_NAME = "senseys_welcome_voice_prefs"
    const val KEY_ENABLED = "welcome_enabled"
    const val KEY_TRIGGER_MODE = "welcome_trigger_mode"
    const val KEY_MESSAGE = "welcome_message"
    const val KEY_USER_TITLE = "welcome_user_title"
    const val KEY_GREETING_TEMPLATE = "welcome_greeting_template"
    const val KEY_SMART_TIME_GREETING = "welcome_smart_time_greeting"
    const val KEY_WEATHER_MASTER = "welcome_weather_master"
    const val KEY_CURRENT_WEATHER = "welcome_current_weather"
    const val KEY_RAIN_FORECAST = "welcome_rain_forecast"
    const val KEY_DAILY_SUMMARY = "welcome_daily_summary"

    /** "bt_or_car": a car Bluetooth device or the car environment; "car_only": the car environment alone. */
    const val TRIGGER_BT_OR_CAR = "bt_or_car"
    const val TRIGGER_CAR_ONLY = "car_only"

    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var greetedThisArrival = false
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var pendingSpeech: String? = null

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ENABLED, true)
    fun getTriggerMode(ctx: Context): String = prefs(ctx).getString(KEY_TRIGGER_MODE, TRIGGER_BT_OR_CAR) ?: TRIGGER_BT_OR_CAR
    fun getMessage(ctx: Context): String = prefs(ctx).getString(KEY_MESSAGE, "Hoş geldiniz") ?: ""
    fun getUserTitle(ctx: Context): String = prefs(ctx).getString(KEY_USER_TITLE, "") ?: ""
    fun getGreetingTemplate(ctx: Context): String = prefs(ctx).getString(KEY_GREETING_TEMPLATE, "") ?: ""
    fun isSmartTimeGreetingEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SMART_TIME_GREETING, false)
    fun isWeatherMasterEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_WEATHER_MASTER, false)
    fun isCurrentWeatherEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_CURRENT_WEATHER, true)
    fun isRainForecastEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_RAIN_FORECAST, true)
    fun isDailySummaryEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_DAILY_SUMMARY, true)

    fun hasAnyWeatherAddonEnabled(ctx: Context): Boolean =
        isWeatherMasterEnabled(ctx) && (isCurrentWeatherEnabled(ctx) || isRainForecastEnabled(ctx) || isDailySummaryEnabled(ctx))

    /** Car mode on the UiModeManager, or a car UI configuration. */
    fun isInCarEnvironment(ctx: Context): Boolean {
        val ui = ctx.applicationContext.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (ui?.currentModeType == Configuration.UI_MODE_TYPE_CAR) return true
        val cfg = ctx.applicationContext.resources.configuration
        return (cfg.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_CAR
    }

    /** The car environment, or a Bluetooth audio link (media or hands-free) connected right now. */
    fun isCarOrBluetoothActive(ctx: Context): Boolean = isInCarEnvironment(ctx) || runCatching {
        val adapter = (ctx.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        adapter != null && (adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED ||
            adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED)
    }.getOrDefault(false)

    /** A device whose Bluetooth class is car audio or hands-free counts as the car. */
    fun isCarBluetoothDevice(ctx: Context, device: BluetoothDevice?): Boolean {
        device ?: return false
        val major = runCatching { device.bluetoothClass?.deviceClass }.getOrNull() ?: return false
        return major == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ||
            major == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
    }

    fun onCarConnectedOrOpened(ctx: Context, reason: String) {
        val appCtx = ctx.applicationContext
        TripTrackerManager.onCarConnected(appCtx)
        if (!isEnabled(appCtx) || greetedThisArrival) return
        if (reason == "main_activity" && getTriggerMode(appCtx) == TRIGGER_CAR_ONLY && !isInCarEnvironment(appCtx)) return
        greetedThisArrival = true
        speakNow(appCtx, SmartWeatherHelper.composeGreetingSpeech(appCtx))
    }

    fun onCarDisconnected(ctx: Context) {
        greetedThisArrival = false
        TripTrackerManager.onCarDisconnected(ctx.applicationContext)
    }

    fun onDeviceScreenOn(ctx: Context) {
        if (isInCarEnvironment(ctx)) onCarConnectedOrOpened(ctx, "screen_on_in_car")
    }

    fun onDeviceScreenOff(ctx: Context) {
        tts?.stop()
    }

    /** Runs on every resume; it greets only while the car is present and this arrival was not greeted. */
    fun onMainActivityStarted(ctx: Context) {
        if (isCarOrBluetoothActive(ctx)) onCarConnectedOrOpened(ctx, "main_activity")
    }

    /** The voice and the arrival outlive the screen, so nothing ends here. */
    fun onMainActivityDestroyed(ctx: Context) {}

    fun prewarmTts(ctx: Context) {
        mainHandler.post { ensureTts(ctx.applicationContext) }
    }

    private fun ensureTts(appCtx: Context): TextToSpeech {
        tts?.let { return it }
        lateinit var engine: TextToSpeech
        engine = TextToSpeech(appCtx) { status ->
            if (status == TextToSpeech.SUCCESS) {
                runCatching { engine.language = Locale("tr", "TR") }
                ttsReady = true
                pendingSpeech?.let { engine.speak(it, TextToSpeech.QUEUE_FLUSH, null, "senseys_welcome") }
                pendingSpeech = null
            }
        }
        tts = engine
        return engine
    }

    fun speakNow(ctx: Context, text: String) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        val appCtx = ctx.applicationContext
        val action = Runnable {
            val engine = ensureTts(appCtx)
            if (ttsReady) engine.speak(clean, TextToSpeech.QUEUE_FLUSH, null, "senseys_welcome")
            else pendingSpeech = clean
        }
        if (Looper.myLooper() == Looper.getMainLooper()) action.run() else mainHandler.post(action)
    }
}
