/*
 * Swap request stages, each holding a raw string equal to its serialized name.
 */
package com.lanreren.goldclock.business.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Shift-swap stage (state machine). */
@Serializable
enum class RequestStage(val raw: String) {
    @SerialName("none") NONE("none"),
    @SerialName("aDone") A_DONE("aDone"),
    @SerialName("bDone") B_DONE("bDone"),
    @SerialName("decided") DECIDED("decided");

    companion object {
        /**
         * An unknown or empty string falls back to NONE instead of throwing.
         */
        fun of(raw: String): RequestStage = entries.firstOrNull { it.raw == raw } ?: NONE
    }
}
