/*
 * Receives JSON strings, possibly null, from CommonJSHandler on the main thread.
 */
package com.xd.intl.common.base

interface ICommonMessageHandler {
    fun onJSJsonDataCall(jsonStr: String?)
}
