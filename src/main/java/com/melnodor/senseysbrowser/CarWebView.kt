/*
 * A WebView that, while keepMediaAlive is set, tells its base class it is always visible and
 * focused and keeps JavaScript timers running through onPause, so page media goes on when the
 * window is hidden. With the flag cleared, every override passes the real values through, and
 * forcePauseForMirroring pauses even while the flag is set.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.WebView

class CarWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyleAttr) {

    /**
     * Read on each callback, so changing it affects only later visibility, focus and pause events
     * and does not replay earlier ones.
     */
    var keepMediaAlive: Boolean = true

    override fun onVisibilityAggregated(isVisible: Boolean) {
        if (keepMediaAlive) {
            super.onVisibilityAggregated(true)
        } else {
            super.onVisibilityAggregated(isVisible)
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        if (keepMediaAlive) {
            super.onWindowVisibilityChanged(VISIBLE)
        } else {
            super.onWindowVisibilityChanged(visibility)
        }
    }

    override fun getWindowVisibility(): Int = if (keepMediaAlive) VISIBLE else super.getWindowVisibility()

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        if (keepMediaAlive) {
            super.onWindowFocusChanged(true)
        } else {
            super.onWindowFocusChanged(hasWindowFocus)
        }
    }

    override fun onPause() {
        if (!keepMediaAlive) {
            super.onPause()
        } else {
            // Skips WebView.onPause and resumes timers instead; resumeTimers acts on every WebView
            // in the process, not just this one.
            resumeTimers()
        }
    }

    fun forcePauseForMirroring() {
        // Calls the base onPause directly, going around the override's keepMediaAlive check.
        super.onPause()
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection? {
        val ic = super.onCreateInputConnection(outAttrs)
        // Adds no-extract-UI and no-fullscreen flags to what the base WebView filled in, so the
        // keyboard does not take over the screen with a fullscreen edit box.
        outAttrs?.apply {
            imeOptions = imeOptions or
                    EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                    EditorInfo.IME_FLAG_NO_FULLSCREEN
        }
        return ic
    }
}
