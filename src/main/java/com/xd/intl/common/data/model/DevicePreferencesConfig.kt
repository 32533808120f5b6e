/*
 * Body of the device-preferences request to the SDK's server, sent as JSON.
 */
package com.xd.intl.common.data.model

data class DevicePreferencesConfig(
    val deviceInfo: DeviceConfig? = null,
)
