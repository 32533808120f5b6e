/*
 * The player's region: a two-letter country code, the time zone id and where the country came
 * from (sim, network or locale).
 */
package com.xd.intl.common.bean

data class XDGRegionInfo(
    val countryCode: String,
    val timeZone: String,
    val locationInfoType: String,
)
