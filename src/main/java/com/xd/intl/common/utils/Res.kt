/*
 * Resolves the SDK's resources in the language the game chose with XDGSDK.setLanguage: contexts
 * handed out here carry that locale. With no language chosen, the context is returned as it is.
 */
package com.xd.intl.common.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object Res {
    @Volatile
    var locale: Locale? = null

    @JvmStatic
    fun wrapInLocalizedContext(context: Context?): Context {
        val base = context!!
        val target = locale ?: return base
        val config = Configuration(base.resources.configuration)
        config.setLocale(target)
        return base.createConfigurationContext(config)
    }
}
