/*
 * Defines a kotlinx-serializable sync message whose kind is always required and whose text and
 * image fields are optional and default to null.
 */
package com.alnevex.sync.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncClipPayload(
    val kind: Kind,
    val text: String? = null,
    /** Base64-encoded image bytes. */
    val imageBase64: String? = null,
) {
    @Serializable
    enum class Kind {
        /**
         * Each kind is encoded as its lowercase SerialName string, so renaming these constants
         * leaves the serialized form unchanged.
         */
        @SerialName("text") TEXT,
        @SerialName("image") IMAGE,
        @SerialName("ping") PING,
    }
}
