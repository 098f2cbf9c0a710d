package com.lanreren.goldclock.business.model

import kotlinx.serialization.json.Json

/**
 * Shared Json configuration for (de)serializing Goldclock models,
 * with forgiving flags so unknown keys and loose input don't fail.
 */
object GCJson {
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        // With coercion on, nulls or unknown enum values in input fall back to property defaults
        // instead of failing.
        coerceInputValues = true
        explicitNulls = false
        encodeDefaults = true
    }
}
