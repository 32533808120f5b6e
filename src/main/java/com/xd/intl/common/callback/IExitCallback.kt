/*
 * Called when an SDK page asks the game to exit.
 */
package com.xd.intl.common.callback

fun interface IExitCallback {
    fun onExit()
}
