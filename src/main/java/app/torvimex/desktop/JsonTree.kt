package app.torvimex.desktop

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import java.util.LinkedHashMap

// JSON tree helpers. Anything of the wrong shape yields null (or an empty
// object); doubles also parse from string content.

internal fun JsonElement.asObj(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())
internal fun JsonElement.asStr(): String? = (this as? JsonPrimitive)?.contentOrNull
internal fun JsonElement.asBool(): Boolean? = (this as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull()
/**
 * Falls back to parsing content, so both 1.5 and "1.5" give 1.5.
 */
internal fun JsonElement.asDouble(): Double? {
    val p = this as? JsonPrimitive ?: return null
    return p.doubleOrNull ?: p.contentOrNull?.toDoubleOrNull()
}

/**
 * LinkedHashMap keeps the object's key order.
 */
private fun JsonObject.toMutableMap(): Map<String, JsonElement> = LinkedHashMap(this)
