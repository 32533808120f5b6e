/*
 * One shared Gson for the SDK's JSON.
 */
package com.xd.intl.common.utils

import com.google.gson.Gson

object GsonUtils {
    private val gson = Gson()

    @JvmStatic
    fun getGson(): Gson = gson

    @JvmStatic
    fun obj2Json(obj: Any?): String = gson.toJson(obj)
}
