/*
 * Base class for SDK dialogs built on the platform DialogFragment, giving them a full-screen
 * transparent window, localized layout and strings, and a show() that can run after the host has
 * saved its state. onCreate records whether the host's bars are hidden; onStart sizes the dialog
 * before super.onStart shows it, applying the window style once with those flags, and clears decor
 * padding afterwards. Back presses go to onDialogBackPressed, and every resume re-sends window
 * focus to the host activity.
 */
package com.xd.intl.common.base

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.ViewCompat

import com.xd.intl.common.utils.ActivityUtils
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.XDEdgeToEdgeUtil
import com.xd.intl.common.utils.XDLogger

/**
 * BaseDialog 基类
 *
 */

abstract class BaseDialogFragment : DialogFragment() {

    private var mLocalizedResources: Resources? = null
    private var isSetupWindowStyle: Boolean = false
    private var isStatusBarsHide: Boolean = false
    private var isNavigationBarsHide: Boolean = false

    /**
     * 兼容 Unity 下弹窗后画面黑屏的问题
     */
    private fun adapterBlackScreenOnUnity() {
        val activity = activity
        // Because this runs from onResume, the host is told it has focus on every resume, not only
        // the first time the dialog is shown.
        if (activity == null || !ActivityUtils.isActivityAlive(activity)) return
        //通知 activity 重新获得焦点
        activity.onWindowFocusChanged(true)
    }

    /**
     * 清除弹窗 decorView 的 padding
     */
    private fun adapterPhoneCompatibility() {
        dialog?.window?.decorView?.setPadding(0, 0, 0, 0) ?: return
    }

    /**
     * Resolved once on first use and kept for this fragment instance, so later calls reuse that
     * first result even if Res would now return something different.
     */
    private fun getLocalizedResources(): Resources {
        if (mLocalizedResources == null) {
            mLocalizedResources = getResourcesInternal()
        }
        return mLocalizedResources!!
    }

    private fun getResourcesInternal(): Resources {
        return Res.wrapInLocalizedContext(activity).resources
    }
    /**
     * Replaces DialogFragment.show: it sets the private mDismissed and mShownByMe fields the way
     * show would, then adds the fragment with commitAllowingStateLoss, so showing after the host
     * saved its state does not throw. If a field lookup or write fails, the error is printed and
     * the transaction is still committed; a null manager commits nothing.
     */
    @SuppressLint("PrivateApi")
    private fun internalShowAllowingStateLoss(manager: FragmentManager?, tag: String?) {
        try {
            val dismissedField = DialogFragment::class.java.getDeclaredField("mDismissed")
            dismissedField.isAccessible = true
            dismissedField[this] = false
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        try {
            val shownByMeField = DialogFragment::class.java.getDeclaredField("mShownByMe")
            shownByMeField.isAccessible = true
            shownByMeField[this] = true
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        val ft = manager?.beginTransaction()
        ft?.let {
            it.add(this, tag)
            it.commitAllowingStateLoss()
        }
    }

    private fun setupWindowStyle() {
        // The flag keeps the style from being applied more than once per fragment instance, even
        // though setupDialogSize calls this on every onStart.
        if (isSetupWindowStyle) {
            return
        }
        dialog?.window?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Copying the host's cutout mode lays the dialog out the same way as its activity;
                // a null activity or null attributes fall back to the default mode.
                it.attributes = it.attributes?.apply {
                    // 保证与 activity 的展开模式保持一致
                    layoutInDisplayCutoutMode = activity?.window?.attributes?.layoutInDisplayCutoutMode ?: WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                }
            }

            val insetsController =
                WindowCompat.getInsetsController(it,
                    it.decorView
                )
            // Bars are hidden only when the flags recorded in onCreate are set, so the dialog
            // follows the host's bar state.
            insetsController?.let { insetsController->
                if (isStatusBarsHide)
                //隐藏状态栏
                    insetsController.hide(WindowInsetsCompat.Type.statusBars())
                if (isNavigationBarsHide) {
                    insetsController.hide(WindowInsetsCompat.Type.navigationBars())
                }
                //设置系统栏行为
                insetsController.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                )
            }

            // 沉浸式状态栏
            XDEdgeToEdgeUtil.enableEdgeToEdge(it)
        }
        isSetupWindowStyle = true
    }

    @LayoutRes
    abstract fun getLayoutResId(): Int

    fun getLocalizedString(@StringRes resId: Int): String {
        return getLocalizedResources().getString(resId)
    }

    abstract fun initView(view: View)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        try {
            super.onActivityCreated(savedInstanceState)
        } catch (e: Exception) {
            XDLogger.w("onActivityCreated error: " + e.message)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            DialogFragment.STYLE_NO_FRAME,
            android.R.style.Theme_Material_Dialog_Alert
        )

        activity?.run {
            // A null result from ViewCompat.getRootWindowInsets makes the comparison false, so the flag stays false and
            // setupWindowStyle leaves that bar alone.
            window?.decorView?.let {
                // 记录宿主 activity 的状态栏、导航栏是否处于隐藏状态
                isStatusBarsHide = ViewCompat.getRootWindowInsets(it)?.isVisible(WindowInsetsCompat.Type.statusBars()) == false

                isNavigationBarsHide = ViewCompat.getRootWindowInsets(it)?.isVisible(WindowInsetsCompat.Type.navigationBars()) == false
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Overriding onBackPressed on the dialog itself sends the back key to onDialogBackPressed
        // instead of the default cancel.
        return object : Dialog(activity, theme) {

            override fun onBackPressed() {
                this@BaseDialogFragment.onDialogBackPressed()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 使用本地化 Context 加载布局
        val localizedInflater = inflater.cloneInContext(
            Res.wrapInLocalizedContext(inflater.context)
        )
        return localizedInflater.inflate(getLayoutResId(), container, false)
    }

    /**
     * 返回键处理，默认关闭弹窗
     */
    protected open fun onDialogBackPressed() {
        dismissAllowingStateLoss()
    }

    override fun onResume() {
        super.onResume()
        adapterBlackScreenOnUnity()
    }

    override fun onStart() {
        //先设置弹窗大小，子类可在 setupDialogSize 方法中自行设置
        setupDialogSize()
        // Sizing must come before super.onStart, because the dialog is shown there; the padding is
        // cleared after it.
        super.onStart()
        adapterPhoneCompatibility()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    /**
     * 设置弹窗尺寸，子类可重写
     */
    protected open fun setupDialogSize(width: Int = ViewGroup.LayoutParams.MATCH_PARENT, height: Int = ViewGroup.LayoutParams.MATCH_PARENT) {
        // Nothing happens if the host activity is not alive. Otherwise the window gets the given
        // size (full screen by default) and a fully transparent background, and touches outside it
        // no longer cancel it.
        if (ActivityUtils.isActivityNotAlive(activity)) return
        dialog?.let { dialog->
            dialog.window?.let {
                setupWindowStyle()
                it.attributes = it.attributes?.apply {
                    // 设定宽度
                    this.width = width
                    // 设定高度
                    this.height = height
                }
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        internalShowAllowingStateLoss(manager, tag)
    }
}
