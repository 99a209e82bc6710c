/*
 * Draws the orientation lock button, with the icon and spoken label naming the orientation
 * opposite to the current one.
 */
package com.jalmeto.xtreamiptv.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.StayCurrentLandscape
import androidx.compose.material.icons.filled.StayCurrentPortrait
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Orientation lock icon, showing the orientation to switch to. */
@Composable
fun LockOrientationIcon(isLandscape: Boolean) {
    // When isLandscape is true it shows the portrait icon with "Lock portrait"; when false, the
    // landscape pair. The tint is white either way.
    Icon(
        imageVector = if (isLandscape) Icons.Filled.StayCurrentPortrait else Icons.Filled.StayCurrentLandscape,
        contentDescription = if (isLandscape) "Lock portrait" else "Lock landscape",
        tint = Color.White,
    )
}
