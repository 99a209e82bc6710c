/*
 * Mirrors the player controller's visibility into a shared Compose flag.
 */
package com.jalmeto.xtreamiptv.ui

import androidx.compose.runtime.MutableState
import androidx.media3.ui.PlayerView

class ChromeVisibilityListener(
    private val chromeVisible: MutableState<Boolean>,
) : PlayerView.ControllerVisibilityListener {
    override fun onVisibilityChanged(visibility: Int) {
        // Any value other than VISIBLE, such as INVISIBLE or GONE, counts as hidden.
        chromeVisible.value = visibility == android.view.View.VISIBLE
    }
}
