/*
 * The device facts sent to the SDK's server: which push service the device uses and its token.
 */
package com.xd.intl.common.data.model

data class DeviceConfig(
    val pushType: String? = null,
    val pushToken: String? = null,
)
