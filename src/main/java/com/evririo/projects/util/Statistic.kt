/*
 * Holds one statistic event: a value, extra JSON fields and a time in milliseconds. It can be
 * built from a JSON object and turned back into one. toJson adds the user, device and app version
 * taken from AppData.
 */
package com.evririo.projects.util

import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optString
import com.evririo.projects.Constants
import com.evririo.projects.data.AppData
import java.util.Date

class Statistic(private val value: String, private val extras: KJsonObject, private val time: Long = System.currentTimeMillis()) {

    constructor(json: KJsonObject) : this(
        json.optString("value"),
        json.minus(listOf("value", "datetime", "user_id", "device_id", "app_version")),
        Constants.INPUT_DATE_TIME_FORMAT.parse(json.optString("datetime"))!!.time
    )

    fun toJson() =
        KJsonObject(
            "value" to value,
            "datetime" to Constants.INPUT_DATE_TIME_FORMAT.format(Date(time)),
            "user_id" to AppData.userId,
            "device_id" to AppData.deviceId,
            "app_version" to AppData.appVersion
        ).also {
            it += extras
        }

    override fun equals(other: Any?): Boolean {
        // The user, device and version fields are not stored, so they never take part in equality.
        return this === other || other is Statistic
                && value == other.value
                && extras == other.extras
                && time == other.time
    }

    override fun hashCode(): Int {
        var result = value.hashCode()
        result = 31 * result + extras.hashCode()
        result = 31 * result + time.hashCode()
        return result
    }

    override fun toString(): String {
        return "Statistic(value=$value, extras=$extras, time=$time)"
    }
}
