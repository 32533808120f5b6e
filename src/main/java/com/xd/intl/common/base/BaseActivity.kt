/*
 * Base Activity for SDK screens: it gives the window an edge-to-edge style with the system bars
 * hidden, resolves resources through a localized base context and inflates a subclass layout.
 * onCreate applies the window style before super.onCreate, then sets the view from getLayoutResId
 * and only then calls initView, so subclasses can look up views there. The style is re-applied on
 * every configuration change.
 */
package com.xd.intl.common.base

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

import androidx.annotation.LayoutRes
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.XDEdgeToEdgeUtil

abstract class BaseActivity : Activity(){
    private fun setupWindowStyle() {
        val window = window ?: return

        // 沉浸式状态栏
        XDEdgeToEdgeUtil.enableEdgeToEdge(window)

        val insetsController =
            WindowCompat.getInsetsController(window,
                window.decorView
            )
        insetsController?.let {
            //隐藏系统栏
            it.hide(WindowInsetsCompat.Type.systemBars())
            //设置系统栏行为
            it.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            )
        }

        // The cutout layout attribute exists only from Android 9, so older versions return without
        // touching it; Android 15 and later use a different mode value than versions 9 to 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.attributes = window.attributes?.apply {
                // 展开模式(Android 15)，covering both display and system window areas。
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes?.apply {
                // 展开模式(Android 9.0), allowing the layout in cutout areas.
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        } else {
            return
        }
    }

    /**
     * Wrapping the base context here makes every resource lookup in this activity go through Res's
     * localized context.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(Res.wrapInLocalizedContext(newBase))
    }

    @LayoutRes
    abstract fun getLayoutResId(): Int

    abstract fun initView()

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setupWindowStyle()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setupWindowStyle()

        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        initView()
    }
}
