package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object TapJson {
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /** [map] as a JSON object, or null if it cannot be encoded. */
    fun tryEncodeToString(map: Map<String, String?>): String? =
        runCatching { json.encodeToString(MapSerializer(String.serializer(), String.serializer().nullable), map) }.getOrNull()
}
