/*
 * Holds the XDConfig that the SDK was initialized with, for the modules that read it later.
 */
package com.xd.intl.common.utils

import com.xd.intl.common.XDConfig

class XDConfigManager private constructor() {

    @Volatile
    var xdConfig: XDConfig? = null

    fun isRegionTypeCN(): Boolean = xdConfig?.regionType == XDConfig.REGION_TYPE_CN

    companion object {
        private val INSTANCE = XDConfigManager()

        @JvmStatic
        fun getInstance(): XDConfigManager = INSTANCE
    }
}
