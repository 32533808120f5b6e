/*
 * A failed request to the SDK's server: the HTTP status code (-1 when no response came) and a
 * message.
 */
package com.xd.intl.common.net

class NetworkError(val code: Int, message: String?) : Exception(message)
