/*
 * Hosts the browser UI through BrowserController, passing lifecycle, memory, back-press and
 * route-intent events on to it. The screen is kept on, a partial wake lock is held from creation
 * until destroy, and the system bars are re-hidden on create, resume and focus. Startup and resume
 * tasks (Android Auto helpers, the microphone permission, weather and location, the welcome voice)
 * run after a short posted delay. They are skipped if the activity is finishing, destroyed or, on
 * resume, no longer in the foreground. Permission results start follow-up location and weather
 * work.
 */
package com.melnodor.senseysbrowser

import android.Manifest
import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

class MainActivity : Activity() {

    /**
     * Created in onCreate and set to null in onDestroy; every call goes through a safe call, so
     * events after destroy do nothing.
     */
    private var browserController: BrowserController? = null
    /**
     * True from onResume until onPause or onStop. It gates the delayed resume work and re-resuming
     * the controller on focus or configuration changes.
     */
    private var isForegroundActive: Boolean = false
    private var isImmersiveVideoFullscreen: Boolean = false
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * On API 28+ content extends into short-edge cutouts, and the attributes are written back only
     * when the mode differs. On API 30+ both bar types are hidden and can be shown briefly by
     * swiping; older versions use the sticky immersive flags. Exceptions are swallowed.
     */
    fun setSystemImmersiveFullscreen(fullscreen: Boolean = true) {
        val effectiveFullscreen = true
        isImmersiveVideoFullscreen = effectiveFullscreen

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val lp = window.attributes
                val desiredMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                if (lp.layoutInDisplayCutoutMode != desiredMode) {
                    lp.layoutInDisplayCutoutMode = desiredMode
                    window.attributes = lp
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
                val controller = window.insetsController
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        } catch (_: Exception) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        acquireWakeLock()

        val rootView = LayoutInflater.from(this).inflate(R.layout.activity_browser, null)
        setContentView(rootView)
        setSystemImmersiveFullscreen(true)

        browserController = BrowserController(rootView)
        // Runs after the controller exists, because the route is loaded through it.
        handleIncomingRouteIntent(intent)

        // Deferred 700 ms after the first layout; the guard skips the work if the activity is
        // already going away by then.
        rootView.postDelayed({
            if (!isFinishing && !isDestroyed) {
                AndroidAutoManager.tryRequestShizukuBinderFromManager(this@MainActivity)
                AndroidAutoManager.ensureDrivingMediaSessionActive(this@MainActivity)
                
                // Permission state is captured before the request so the callback can tell an
                // existing grant from a new one. An existing grant takes the full
                // weather-and-location path; otherwise only weather is refreshed.
                val hadMicPermBefore = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                AndroidAutoManager.ensureRecordAudioPermission(this@MainActivity) {
                    if (hadMicPermBefore) {
                        ensureStartupWeatherAndLocation()
                    } else {
                        SmartWeatherHelper.refreshWeatherAsync(this@MainActivity)
                    }
                }
                WelcomeVoiceManager.onMainActivityStarted(this@MainActivity)
            }
        }, 700L)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest Intent for any later reads.
        setIntent(intent)
        handleIncomingRouteIntent(intent)
    }

    private fun handleIncomingRouteIntent(intent: Intent?) {
        // A missing or blank extra is ignored. The extra is removed after reading, so the same
        // Intent object cannot load the route a second time.
        val rawRoute = intent?.getStringExtra("open_senseys_route")?.trim().orEmpty()
        if (rawRoute.isNotEmpty()) {
            intent?.removeExtra("open_senseys_route")
            browserController?.loadUrl(rawRoute)
        }
    }

    /**
     * Asks for location only when a weather add-on is on, the location mode is "auto" and
     * permission is missing; in every other case it refreshes weather directly.
     */
    private fun ensureStartupWeatherAndLocation() {
        if (WelcomeVoiceManager.hasAnyWeatherAddonEnabled(this) &&
            SmartWeatherHelper.getLocationMode(this) == "auto" &&
            !SmartWeatherHelper.hasLocationPermission(this)) {
            SmartWeatherHelper.requestLocationPermissionFromAnyContext(this)
        } else {
            SmartWeatherHelper.refreshWeatherAsync(this)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            4512 -> {
                // The check runs again 250 ms later through rootViewPostSafe. With permission now
                // granted, it falls through to the weather refresh.
                rootViewPostSafe {
                    ensureStartupWeatherAndLocation()
                }
            }
            4519 -> {
                // Any single grant counts: for example, coarse granted with fine denied still
                // notifies the trip tracker. Weather is refreshed either way, and the controller
                // update is moved to the UI thread.
                val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
                if (granted) {
                    TripTrackerManager.onLocationPermissionGranted(this)
                }
                SmartWeatherHelper.refreshWeatherAsync(this, true) {
                    runOnUiThread { browserController?.onLocationOrWeatherUpdated() }
                }
            }
        }
    }

    private fun rootViewPostSafe(block: () -> Unit) {
        // If the window or decor view is null, nothing is posted and the block never runs.
        window?.decorView?.postDelayed({
            if (!isFinishing && !isDestroyed) block()
        }, 250L)
    }

    private fun acquireWakeLock() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            if (wakeLock == null) {
                val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SenseysAutoBrowser::MediaKeepAliveWakeLock")
                // Not reference-counted, so repeated acquires from onCreate and onResume do not
                // stack, and one release frees it. It is acquired without a timeout, so it stays
                // held until releaseWakeLock.
                lock.setReferenceCounted(false)
                wakeLock = lock
            }
            if (wakeLock?.isHeld != true) {
                wakeLock?.acquire()
            }
        } catch (_: Exception) {
        }
    }

    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (_: Exception) {
        } finally {
            // Cleared even if release throws, so the next acquire builds a new lock.
            wakeLock = null
        }
    }

    override fun onResume() {
        super.onResume()
        isForegroundActive = true

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setSystemImmersiveFullscreen(true)
        acquireWakeLock()
        browserController?.onResume()

        // Runs 500 ms later and only if the activity is still in the foreground then; a quick
        // pause clears the flag and cancels the work.
        window.decorView.postDelayed({
            if (!isFinishing && !isDestroyed && isForegroundActive) {
                AndroidAutoManager.tryRequestShizukuBinderFromManager(this)
                AndroidAutoManager.ensureDrivingMediaSessionActive(this)
                WelcomeVoiceManager.onMainActivityStarted(this)
            }
        }, 500L)
    }

    override fun onPause() {
        // Cleared before passing the event on, so pending delayed blocks see the activity as
        // backgrounded.
        isForegroundActive = false
        browserController?.onPause()
        super.onPause()
    }

    override fun onStop() {
        isForegroundActive = false
        browserController?.onStop()
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars can come back while focus is away, so immersive mode is applied again each time
        // focus returns.
        if (hasFocus) {
            setSystemImmersiveFullscreen(true)
        }
        if (hasFocus && isForegroundActive) {
            browserController?.onResume()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isForegroundActive) {
            browserController?.onResume()
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        browserController?.onTrimMemory(level)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // onLowMemory is passed to the controller as the running-critical trim level, so one path
        // handles both callbacks.
        browserController?.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The controller gets the back press first; a true result means it was consumed and the
        // activity stays open.
        if (browserController?.handleBackPress() == true) return
        super.onBackPressed()
    }

    override fun onDestroy() {
        // The wake lock is released first, and the controller is set to null after its own
        // onDestroy.
        releaseWakeLock()
        WelcomeVoiceManager.onMainActivityDestroyed(this)
        browserController?.onDestroy()
        browserController = null
        super.onDestroy()
    }
}
