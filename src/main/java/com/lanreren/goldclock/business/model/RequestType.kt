/*
 * Swap or drop request kinds; raw lowercases the name to match each SerialName, e.g. SWAP gives
 * "swap".
 */
package com.lanreren.goldclock.business.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RequestType {
    @SerialName("swap") SWAP,
    @SerialName("drop") DROP;

    val raw: String get() = name.lowercase()
}
