package com.lanreren.goldclock.business.model

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer

/**
 * A [JsonTransformingSerializer] that is backwards-compatible with the old hourlies format.
 *
 * Previously, hourlies was a Map<String, Double> e.g. {"1": 10.0} holding a single hourly wage per
 * key. With time-based wage support, this should now be Map<String, List<WageEntry>> i.e.
 * {"1": [WageEntry("0000-01-01", 10.0)]}.
 *
 * So this serializer supports both the new format (WageEntry format) and the old format (flat hourly
 * wage).
 */
object WagesSerializer: JsonTransformingSerializer<Map<String, List<WageEntry>>>(
	MapSerializer(String.serializer(), ListSerializer(WageEntry.serializer())),
) {
	/**
	 * Any primitive, including a string or null, is wrapped as the hourly value unchecked, so a
	 * non-number fails later when WageEntry is decoded. Arrays and nested objects pass through
	 * unchanged. Duplicate job ids cannot occur because the input is already a JSON object.
	 */
	override fun transformDeserialize(element: JsonElement): JsonElement {
		// Ignore non-object elements & just return empty.
		val obj = element as? JsonObject ?: return JsonObject(emptyMap())
		// Process each object field's value.
		return JsonObject(obj.entries.associate { (jobid, item) ->
			jobid to when (item) {
				// Accept a single wage instead of a list of wage entries. Synthesize a new single
				// element.
				is JsonPrimitive -> JsonArray(listOf(JsonObject(mapOf(
					"from" to JsonPrimitive(WageEntry.always),
					"hourly" to item
				))))
				// Just keep the item as is.
				else -> item
			}
		})
	}
}
