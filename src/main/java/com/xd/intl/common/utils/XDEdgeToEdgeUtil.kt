/*
 * Lays a window out edge to edge: content draws behind transparent status and navigation bars.
 */
package com.xd.intl.common.utils

import android.graphics.Color
import android.view.Window
import androidx.core.view.WindowCompat

object XDEdgeToEdgeUtil {
    @JvmStatic
    fun enableEdgeToEdge(window: Window) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
    }
}
