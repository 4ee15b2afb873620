/*
 * Wires car-detection signals into WelcomeVoiceManager when the app process starts, and asks
 * LocalMusicPlayerManager to trim its caches under memory pressure. onCreate registers one
 * broadcast receiver for car-mode, car-connection, screen and power actions, plus a content
 * observer on the car connection authority. Screen events and entering car mode are forwarded at
 * once. Other signals are delayed on the main-thread handler and then checked on a single-thread
 * executor before connect or disconnect is reported. Registration failures are swallowed, so
 * startup continues without that signal source.
 */
package com.melnodor.senseysbrowser

import android.app.Application
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

class SenseysApp : Application() {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With one worker thread, car checks run one at a time in submission order. A check that
     * sleeps delays every check queued behind it.
     */
    private val carCheckExecutor = Executors.newSingleThreadExecutor()

    override fun onCreate() {
        super.onCreate()
        try {
            val filter = IntentFilter().apply {
                addAction(UiModeManager.ACTION_ENTER_CAR_MODE)
                addAction(UiModeManager.ACTION_EXIT_CAR_MODE)
                addAction(ACTION_CAR_CONNECTION_UPDATED)
                // Screen and power changes as additional car signals.
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
            }
            // Explicit export flag on API 33+.
            try {
                if (Build.VERSION.SDK_INT >= 33) {
                    // API 33 added the export flag argument. RECEIVER_EXPORTED lets broadcasts
                    // sent by other packages, such as the car connection update, be delivered.
                    registerReceiver(carLifecycleReceiver, filter, Context.RECEIVER_EXPORTED)
                } else {
                    registerReceiver(carLifecycleReceiver, filter)
                }
            } catch (e: Exception) {
                // ignore
            }
        } catch (e: Exception) {
            // ignore
        }

        try {
            // notifyForDescendants is true, so a change to any path under this authority triggers
            // onChange.
            val carConnUri = Uri.parse("content://androidx.car.app.connection")
            contentResolver.registerContentObserver(carConnUri, true, object : ContentObserver(mainHandler) {
                override fun onChange(selfChange: Boolean) {
                    super.onChange(selfChange)
                    // onChange runs on the main thread because the observer uses mainHandler, so
                    // the environment check is moved onto the executor.
                    carCheckExecutor.execute {
                        if (WelcomeVoiceManager.isInCarEnvironment(this@SenseysApp)) {
                            WelcomeVoiceManager.onCarConnectedOrOpened(
                                this@SenseysApp,
                                "car_connection_observer"
                            )
                        } else {
                            WelcomeVoiceManager.onCarDisconnected(this@SenseysApp)
                        }
                    }
                }
            })
        } catch (t: Throwable) {
            // ignore
        }

    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Trimming happens at TRIM_MEMORY_RUNNING_LOW (10) and every higher level, which includes
        // UI_HIDDEN and the background levels. TRIM_MEMORY_RUNNING_MODERATE (5) does not trigger
        // it.
        if (level >= TRIM_MEMORY_RUNNING_LOW || level >= TRIM_MEMORY_BACKGROUND) {
            try {
                com.melnodor.senseysbrowser.LocalMusicPlayerManager.trimMemoryCaches()
            } catch (_: Throwable) {
            }
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        try {
            com.melnodor.senseysbrowser.LocalMusicPlayerManager.trimMemoryCaches()
        } catch (_: Throwable) {
        }
    }

    /**
     * This property initializer runs during construction, before onCreate registers the receiver,
     * even though it appears later in the class.
     */
    private val carLifecycleReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Without a context the event is dropped. The application context is captured by the
            // delayed lambdas below instead of the receiver's context.
            val ctx = context?.applicationContext ?: return
            when (intent?.action) {
                UiModeManager.ACTION_ENTER_CAR_MODE -> {
                    // UI mode changed to car.
                    WelcomeVoiceManager.onCarConnectedOrOpened(ctx, "enter_car_mode")
                }

                UiModeManager.ACTION_EXIT_CAR_MODE -> {
                    // Handle the disconnect after a short delay.
                    mainHandler.postDelayed({
                        carCheckExecutor.execute {
                            WelcomeVoiceManager.onCarDisconnected(ctx)
                        }
                    }, 1500L)
                }

                ACTION_CAR_CONNECTION_UPDATED -> {
                    carCheckExecutor.execute {
                        if (WelcomeVoiceManager.isInCarEnvironment(ctx)) {
                            WelcomeVoiceManager.onCarConnectedOrOpened(ctx, "car_connection_broadcast")
                        } else {
                            // Re-check after a delay before treating it as a disconnect.
                            Thread.sleep(1500)
                            if (!WelcomeVoiceManager.isCarOrBluetoothActive(ctx)) {
                                WelcomeVoiceManager.onCarDisconnected(ctx)
                            }
                        }
                    }
                }

                // Power loss counts as a disconnect only if no car or Bluetooth link is still active.
                Intent.ACTION_POWER_DISCONNECTED -> {
                    // After a 2.2 s wait, a disconnect is reported only if neither a car nor a
                    // Bluetooth link is active.
                    mainHandler.postDelayed({
                        carCheckExecutor.execute {
                            if (!WelcomeVoiceManager.isCarOrBluetoothActive(ctx)) {
                                WelcomeVoiceManager.onCarDisconnected(ctx)
                            }
                        }
                    }, 2200L)
                }

                Intent.ACTION_SCREEN_OFF -> {
                    WelcomeVoiceManager.onDeviceScreenOff(ctx)
                }

                Intent.ACTION_SCREEN_ON -> {
                    WelcomeVoiceManager.onDeviceScreenOn(ctx)
                }

                Intent.ACTION_POWER_CONNECTED -> {
                    // Power connection counts only when isInCarEnvironment() confirms a car;
                    // checked twice after different delays.
                    mainHandler.postDelayed({
                        carCheckExecutor.execute {
                            if (WelcomeVoiceManager.isInCarEnvironment(ctx)) {
                                WelcomeVoiceManager.onCarConnectedOrOpened(ctx, "usb_car_connect")
                            }
                        }
                    }, 2000L)
                    mainHandler.postDelayed({
                        carCheckExecutor.execute {
                            if (WelcomeVoiceManager.isInCarEnvironment(ctx)) {
                                WelcomeVoiceManager.onCarConnectedOrOpened(ctx, "usb_car_connect_late")
                            }
                        }
                    }, 4500L)
                }
            }
        }
    }

    companion object {
        /**
         * This same string is both added to the intent filter and matched in the receiver's when
         * branch.
         */
        private const val ACTION_CAR_CONNECTION_UPDATED =
            "androidx.car.app.connection.action.CAR_CONNECTION_UPDATED"
    }
}
