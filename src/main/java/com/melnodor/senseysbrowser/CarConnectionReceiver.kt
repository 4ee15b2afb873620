/*
 * Listens for Bluetooth ACL connect and disconnect broadcasts and turns them into car-arrival and
 * car-departure events for the welcome voice and the trip tracker. Each broadcast reads the device
 * from the Intent on the receiver thread, calls goAsync, and hands the slow part to one shared
 * background thread, which sleeps and polls and then always finishes the pending result. On
 * connect, a known car device can trigger the welcome at once; otherwise the car environment is
 * polled several times. On disconnect, the car-disconnected event fires only if no car or
 * Bluetooth link is still active after a short wait.
 */
package com.melnodor.senseysbrowser

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CarConnectionReceiver : BroadcastReceiver() {

    companion object {
        /**
         * A single thread shared by every receiver instance, so queued work runs one job at a
         * time; a disconnect that arrives during a connect's polling waits until that polling
         * ends.
         */
        private val bgExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val ctx = context?.applicationContext ?: return
        val action = intent?.action ?: return

        when (action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                val welcomeEnabled = WelcomeVoiceManager.isEnabled(ctx)
                val tripTrackerActive = TripTrackerManager.isActive()

                // When neither feature needs the event, the method returns before goAsync, so no
                // pending result is left open and nothing is queued.
                if (!welcomeEnabled && !tripTrackerActive) return

                // From API 33 the typed getParcelableExtra overload is used. Any exception gives a
                // null device, which the car-device checks below then receive.
                val device: BluetoothDevice? = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    }
                } catch (_: Exception) {
                    null
                }

                val pendingResult = goAsync()

                if (welcomeEnabled) {
                    // The TTS prewarm is called on the receiver thread before the background job
                    // is queued.
                    WelcomeVoiceManager.prewarmTts(ctx)
                }

                bgExecutor.execute {
                    try {
                        if (tripTrackerActive) {
                            // Trip tracking reacts only to devices classified as car Bluetooth,
                            // whatever the welcome trigger mode is.
                            if (WelcomeVoiceManager.isCarBluetoothDevice(ctx, device)) {
                                TripTrackerManager.onCarConnected(ctx)
                            }
                        }

                        // Returning from the lambda still runs the finally block, so the pending
                        // result is finished.
                        if (!welcomeEnabled) return@execute

                        val mode = WelcomeVoiceManager.getTriggerMode(ctx)
                        var triggered = false

                        // In bt_or_car mode a known car Bluetooth device triggers immediately.
                        if (mode == WelcomeVoiceManager.TRIGGER_BT_OR_CAR && WelcomeVoiceManager.isCarBluetoothDevice(ctx, device)) {
                            WelcomeVoiceManager.onCarConnectedOrOpened(ctx, "bt_car_device")
                            triggered = true
                        }

                        // Otherwise poll a few times for the car environment to appear.
                        if (!triggered) {
                            // Sleeps add up, so the environment is checked about 1.5 s, 3.5 s and
                            // 5.5 s after the job starts. The first success stops the loop, and
                            // each attempt tests the car environment before the car device.
                            val checkDelays = longArrayOf(1500L, 2000L, 2000L)
                            for (waitMs in checkDelays) {
                                Thread.sleep(waitMs)
                                if (WelcomeVoiceManager.isInCarEnvironment(ctx)) {
                                    WelcomeVoiceManager.onCarConnectedOrOpened(ctx, "bt_then_aa")
                                    triggered = true
                                    break
                                }
                                if (mode == WelcomeVoiceManager.TRIGGER_BT_OR_CAR && WelcomeVoiceManager.isCarBluetoothDevice(ctx, device)) {
                                    WelcomeVoiceManager.onCarConnectedOrOpened(ctx, "bt_car_delayed")
                                    triggered = true
                                    break
                                }
                            }
                        }

                        if (triggered) {
                            // After a trigger, the pending result stays open for 2 more seconds
                            // before finish is called.
                            Thread.sleep(2000)
                        }

                    } catch (_: Throwable) {
                    } finally {
                        try {
                            pendingResult.finish()
                        } catch (_: Throwable) {
                        }
                    }
                }
            }

            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                val device: BluetoothDevice? = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    }
                } catch (_: Exception) {
                    null
                }

                val pendingResult = goAsync()
                bgExecutor.execute {
                    try {
                        // A missing device counts as a likely car link, so a disconnect with no
                        // device extra can still end the car session.
                        val isLikelyCarAudioBt = device == null || WelcomeVoiceManager.isCarBluetoothDevice(ctx, device)
                        // The 2.2 s wait lets any remaining connection settle before the active
                        // check, so switching between audio links does not fire a disconnect.
                        Thread.sleep(2200)
                        if (isLikelyCarAudioBt && !WelcomeVoiceManager.isCarOrBluetoothActive(ctx)) {
                            WelcomeVoiceManager.onCarDisconnected(ctx)
                        }
                    } catch (_: Throwable) {
                    } finally {
                        try {
                            pendingResult.finish()
                        } catch (_: Throwable) {
                        }
                    }
                }
            }
        }
    }
}
