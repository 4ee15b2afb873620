/*
 * The start command: runs MainActivity in Robolectric, lets its delayed startup run, prints the
 * URL that the WebView loaded and writes a PNG of the window. Route and PNG path come from the
 * system properties senseys.route and senseys.png (see README). The stand-in server of stubs/
 * answers for the outside hosts while it runs.
 */
package com.melnodor.senseysbrowser

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.melnodor.senseysbrowser.stubs.StandInServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class Launcher {
    @Test
    fun start() {
        StandInServer.start()
        StandInServer.stationCatalogue = { RadioPlayerEngine.buildCatalogueJson(org.robolectric.RuntimeEnvironment.getApplication()) }
        val intent = Intent(Intent.ACTION_MAIN)
        System.getProperty("senseys.route")?.takeIf { it.isNotBlank() }?.let { intent.putExtra("open_senseys_route", it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        val activity = controller.get()
        val webView = activity.findViewById<CarWebView>(R.id.webView)
        val shadow = shadowOf(webView)
        println("Loaded URL: " + (shadow.lastLoadDataWithBaseURL?.historyUrl ?: shadow.lastLoadedUrl))
        val png = System.getProperty("senseys.png")
        if (!png.isNullOrBlank()) {
            val root: View = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(png).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Window PNG: $png")
        }
        controller.pause().stop().destroy()
        StandInServer.stop()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
