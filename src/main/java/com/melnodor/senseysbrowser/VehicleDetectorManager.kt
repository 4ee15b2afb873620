/*
 * Turns car signals into automatic trip actions: entering car mode asks for ACTION_START and
 * leaving it for ACTION_STOP, each passed on with a label of its source.
 */
package com.melnodor.senseysbrowser

import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class VehicleDetectorManager(
    context: Context,
    private val onAutoAction: (action: String, sourceLabel: String) -> Unit
) {
    companion object {
        const val ACTION_START = "start"
        const val ACTION_STOP = "stop"
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                UiModeManager.ACTION_ENTER_CAR_MODE -> onAutoAction(ACTION_START, "car_mode")
                UiModeManager.ACTION_EXIT_CAR_MODE -> onAutoAction(ACTION_STOP, "car_mode")
            }
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction(UiModeManager.ACTION_ENTER_CAR_MODE)
            addAction(UiModeManager.ACTION_EXIT_CAR_MODE)
        }
        runCatching { context.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED) }
    }
}
