/*
 * Renders the closed-caption icon from a shared captions flag; it only reads the state, so the
 * caller that owns the flag does the toggling.
 */
package com.jalmeto.xtreamiptv.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/** Captions toggle icon, dimmed while captions are off. */
@Composable
fun CaptionsIcon(captionsOn: MutableState<Boolean>) {
    // Reading captionsOn.value here ties recomposition to the flag, so flipping it updates both
    // the label and the tint.
    Icon(
        Icons.Filled.ClosedCaption,
        contentDescription = if (captionsOn.value) "Captions on" else "Captions off",
        tint = if (captionsOn.value) Color.White else Color.White.copy(alpha = 0.45f),
    )
}
