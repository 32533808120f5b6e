/*
 * Hands a result back to the game; null when there is none.
 */
package com.xd.intl.common.callback

fun interface Callback<T> {
    fun onCallback(result: T?)
}
