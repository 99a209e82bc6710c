/*
 * Acts as the cleanup for a player screen's Compose effect: when disposed, it shows the system
 * bars again and restores the orientation and window brightness captured earlier.
 */
package com.jalmeto.xtreamiptv.ui

import android.app.Activity
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class OrientationRestorer(
    private val controller: WindowInsetsControllerCompat?,
    private val activity: Activity?,
    private val originalOrientation: Int,
    private val window: Window?,
    private val originalBrightness: Float,
) : DisposableEffectResult {
    /**
     * Each nullable target is skipped when it is null, and brightness is restored by assigning the
     * attributes object back to the window.
     */
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
        activity?.requestedOrientation = originalOrientation
        window?.let { w ->
            val lp = w.attributes
            lp.screenBrightness = originalBrightness
            w.attributes = lp
        }
    }
}
