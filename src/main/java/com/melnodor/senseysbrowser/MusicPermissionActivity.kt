/*
 * Shows system prompts that need a foreground Activity: runtime permission requests for audio and
 * location, a document-tree folder picker, a single-document backup picker, and forwarding a
 * prepared chooser Intent. Each companion launcher starts this Activity in a new task with a mode
 * extra, and onCreate reads that extra and sends control to one handler. A handler either finishes
 * at once, when there is nothing to ask or the request fails, or hands off to the system. The
 * answer then arrives in onRequestPermissionsResult or onActivityResult, which notifies
 * LocalMusicPlayerManager, SmartWeatherHelper or TripTrackerManager before finishing through
 * finishQuietly.
 */
package com.melnodor.senseysbrowser

import android.Manifest
import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

class MusicPermissionActivity : Activity() {

    /**
     * Request codes route system callbacks to the right branch, and the MODE_ strings are the only
     * values onCreate matches for EXTRA_MODE.
     */
    companion object {
        private const val REQ_AUDIO_PERM = 4521
        private const val REQ_PICK_FOLDER = 4522
        private const val REQ_LOCATION_PERM = 4523
        private const val REQ_PICK_TRIP_BACKUP = 4524

        private const val EXTRA_MODE = "helper_mode"
        private const val EXTRA_CHOOSER_INTENT = "extra_chooser_intent"

        private const val MODE_AUDIO_PERM = "audio_perm"
        private const val MODE_PICK_FOLDER = "pick_folder"
        private const val MODE_LOCATION_PERM = "location_perm"
        private const val MODE_SHARE_CHOOSER = "share_chooser"
        private const val MODE_PICK_TRIP_BACKUP = "pick_trip_backup"

        fun launchAudioPermissionOnPhone(context: Context) {
            startHelper(context, MODE_AUDIO_PERM)
        }

        fun launchFolderPickerOnPhone(context: Context) {
            startHelper(context, MODE_PICK_FOLDER)
        }

        fun launchLocationPermissionOnPhone(context: Context) {
            startHelper(context, MODE_LOCATION_PERM)
        }

        fun launchTripBackupPickerOnPhone(context: Context) {
            startHelper(context, MODE_PICK_TRIP_BACKUP)
        }

        /**
         * The chooser Intent travels as a Parcelable extra and is started later from this
         * Activity's own context in handleShareChooserMode.
         */
        fun launchShareChooserOnPhone(context: Context, chooserIntent: Intent) {
            val appCtx = context.applicationContext
            val intent = Intent(appCtx, MusicPermissionActivity::class.java).apply {
                // NEW_TASK is needed because the start is made from the application context, not
                // from an Activity.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                putExtra(EXTRA_MODE, MODE_SHARE_CHOOSER)
                putExtra(EXTRA_CHOOSER_INTENT, chooserIntent)
            }
            try {
                // From API 26 the launch asks for display id 0. If that start throws, the catch
                // retries once without options, and a second failure is swallowed, so callers
                // never see an exception.
                if (Build.VERSION.SDK_INT >= 26) {
                    val opts = ActivityOptions.makeBasic().setLaunchDisplayId(0)
                    appCtx.startActivity(intent, opts.toBundle())
                } else {
                    appCtx.startActivity(intent)
                }
            } catch (_: Exception) {
                try {
                    appCtx.startActivity(intent)
                } catch (_: Exception) {}
            }
        }

        /**
         * This is the shared start path for the four non-chooser launchers, and it carries only
         * the mode string.
         */
        private fun startHelper(context: Context, mode: String) {
            val appCtx = context.applicationContext
            val intent = Intent(appCtx, MusicPermissionActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                putExtra(EXTRA_MODE, mode)
            }
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    val opts = ActivityOptions.makeBasic().setLaunchDisplayId(0)
                    appCtx.startActivity(intent, opts.toBundle())
                } else {
                    appCtx.startActivity(intent)
                }
            } catch (_: Exception) {
                try {
                    appCtx.startActivity(intent)
                } catch (_: Exception) {}
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the prompt appear over the lock screen and turn the screen on. API 27 added
        // Activity methods for this, while older versions use window flags. Any failure here is
        // ignored so that the mode dispatch below still runs.
        try {
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            } else {
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (_: Exception) {}

        // A null intent, or a missing or unrecognised mode, falls through to the audio permission
        // flow.
        when (intent?.getStringExtra(EXTRA_MODE)) {
            MODE_LOCATION_PERM -> handleLocationPermissionMode()
            MODE_PICK_FOLDER -> handlePickFolderMode()
            MODE_PICK_TRIP_BACKUP -> handlePickTripBackupMode()
            MODE_SHARE_CHOOSER -> handleShareChooserMode()
            else -> handleAudioPermissionMode()
        }
    }

    /**
     * The suppression covers the untyped getParcelableExtra used below API 33.
     */
    @Suppress("DEPRECATION")
    private fun handleShareChooserMode() {
        try {
            val chooserIntent: Intent? = if (Build.VERSION.SDK_INT >= 33) {
                intent?.getParcelableExtra(EXTRA_CHOOSER_INTENT, Intent::class.java)
            } else {
                intent?.getParcelableExtra(EXTRA_CHOOSER_INTENT)
            }
            if (chooserIntent != null) startActivity(chooserIntent)
        } catch (_: Exception) {
        } finally {
            // Running in finally closes the helper whether the chooser started, was absent, or
            // threw.
            finishQuietly()
        }
    }

    private fun handleLocationPermissionMode() {
        // If permission is already held, the weather refresh runs at once and no prompt is shown.
        if (SmartWeatherHelper.hasLocationPermission(this)) {
            SmartWeatherHelper.refreshWeatherAsync(this, true)
            finishQuietly()
            return
        }
        try {
            // Both fine and coarse location are requested under one code. The outcome arrives in
            // onRequestPermissionsResult, and only a throwing request finishes here.
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                REQ_LOCATION_PERM
            )
        } catch (_: Exception) {
            finishQuietly()
        }
    }

    private fun handleAudioPermissionMode() {
        if (LocalMusicPlayerManager.hasAudioPermission(this)) {
            LocalMusicPlayerManager.onPermissionOrFolderChanged(this)
            finishQuietly()
            return
        }
        // Audio access is READ_MEDIA_AUDIO from API 33 and READ_EXTERNAL_STORAGE before that.
        val perm = if (Build.VERSION.SDK_INT >= 33) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        try {
            requestPermissions(arrayOf(perm), REQ_AUDIO_PERM)
        } catch (_: Exception) {
            finishQuietly()
        }
    }

    private fun handlePickTripBackupMode() {
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf("application/json", "text/plain", "application/octet-stream")
                )
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivityForResult(intent, REQ_PICK_TRIP_BACKUP)
        } catch (_: Exception) {
            finishQuietly()
        }
    }

    private fun handlePickFolderMode() {
        try {
            // The persistable flag makes it possible for onActivityResult to keep the tree grant
            // after this Activity finishes.
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                )
            }
            startActivityForResult(intent, REQ_PICK_FOLDER)
        } catch (_: Exception) {
            finishQuietly()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQ_AUDIO_PERM -> {
                // Only index 0 is checked because exactly one permission was requested. An empty
                // result array, as on a cancelled request, counts as denied.
                val granted = grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    LocalMusicPlayerManager.onPermissionOrFolderChanged(this)
                }
                finishQuietly()
            }
            REQ_LOCATION_PERM -> {
                // Any single grant is enough. For example, approximate-only consent gives coarse
                // GRANTED and fine DENIED, which still notifies TripTrackerManager. The weather
                // refresh runs whether or not permission was granted.
                val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
                if (granted) {
                    TripTrackerManager.onLocationPermissionGranted(this)
                }
                SmartWeatherHelper.refreshWeatherAsync(this, true)
                finishQuietly()
            }
            else -> {
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_PICK_FOLDER -> {
                // Cancelling or returning no URI simply finishes. Otherwise a persistable read
                // grant is taken first, and the folder is added even if taking the grant throws.
                val uri: Uri? = data?.data
                if (resultCode == Activity.RESULT_OK && uri != null) {
                    try {
                        val resolver = contentResolver
                        resolver.takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    } catch (_: Exception) {
                    }
                    LocalMusicPlayerManager.addCustomSafFolder(this, uri)
                }
                finishQuietly()
            }
            REQ_PICK_TRIP_BACKUP -> {
                // The backup is imported only on RESULT_OK with a non-null URI, and the helper
                // closes in every case.
                val uri: Uri? = data?.data
                if (resultCode == Activity.RESULT_OK && uri != null) {
                    TripTrackerManager.importTripsBackupFromUri(this, uri)
                }
                finishQuietly()
            }
            else -> finishQuietly()
        }
    }

    /**
     * Passing 0, 0 right after finish suppresses the exit animation, so the helper closes without
     * a visible transition.
     */
    private fun finishQuietly() {
        finish()
        overridePendingTransition(0, 0)
    }
}
