/*
 * Models each wire message as one serializable class: a required kind tag plus optional string
 * fields that default to null, so a message can leave out fields it lacks.
 */
package com.alnevex.sync.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WireMessage(
    val kind: Kind,
    val deviceID: String? = null,
    val deviceName: String? = null,
    val code: String? = null,
    val secret: String? = null,
    val serverDeviceID: String? = null,
    val serverDeviceName: String? = null,
    val reason: String? = null,
) {
    @Serializable
    enum class Kind {
        /**
         * The SerialName strings, not the constant names, are the encoded kind values.
         */
        @SerialName("hello") HELLO,
        @SerialName("pairRequired") PAIR_REQUIRED,
        @SerialName("pairRequest") PAIR_REQUEST,
        @SerialName("pairSuccess") PAIR_SUCCESS,
        @SerialName("pairFailed") PAIR_FAILED,
        @SerialName("authReady") AUTH_READY,
    }
}
