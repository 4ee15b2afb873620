/*
 * window.SenseysTripBridge: the calls of the trip page and of the radio page's trip cockpit, each
 * handed on to TripTrackerManager. The calls that change the trip return the full dashboard JSON,
 * which the pages apply.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

class SenseysTripBridge(context: Context, private val onOpenInAppKeyboard: () -> Unit) {
    private val appCtx: Context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface fun getDashboardJson(): String = TripTrackerManager.buildFullDashboardJson(appCtx)
    @JavascriptInterface fun startTrip(): String = TripTrackerManager.startTrip(appCtx)
    @JavascriptInterface fun toggleBreak(): String = TripTrackerManager.toggleManualBreak(appCtx)
    @JavascriptInterface fun finishTrip(): String = TripTrackerManager.finishAndSaveTrip(appCtx)
    @JavascriptInterface fun cancelTrip(): String = TripTrackerManager.cancelActiveTrip(appCtx)
    @JavascriptInterface fun extendCarExitBreak(): String = TripTrackerManager.extendCarExitBreak(appCtx)
    @JavascriptInterface fun saveTripConfig(json: String): String = TripTrackerManager.updateConfigFromJson(appCtx, json)
    @JavascriptInterface fun saveTripNote(id: String, note: String): String = TripTrackerManager.updateTripNote(appCtx, id, note)
    @JavascriptInterface fun deleteTrip(id: String): String = TripTrackerManager.deleteTripById(appCtx, id)
    /** The card drawn by TripShareCardRenderer, shared through the chooser. */
    @JavascriptInterface fun shareTripCard(id: String) {
        val trip = TripTrackerManager.findTripById(appCtx, id) ?: return
        TripTrackerManager.shareTripAsVisualCardTask(appCtx, trip, appCtx)
    }
    @JavascriptInterface fun shareTripText(id: String) = TripTrackerManager.shareTripAsText(appCtx, id)
    @JavascriptInterface fun copyTripText(id: String) = TripTrackerManager.copyTripReportToClipboard(appCtx, id)
    @JavascriptInterface fun exportTripGpx(id: String) = TripTrackerManager.exportTripGpxAndShare(appCtx, id)
    @JavascriptInterface fun exportTripsCsv(period: String) = TripTrackerManager.exportTripsCsvAndShare(appCtx, period)
    @JavascriptInterface fun exportBackupJson() = TripTrackerManager.exportBackupJsonAndShare(appCtx)
    @JavascriptInterface fun importBackupJson() = TripTrackerManager.launchImportBackupPicker(appCtx)
    @JavascriptInterface fun openInAppKeyboard() { mainHandler.post { onOpenInAppKeyboard() } }
}
