package com.taptap.sdk.kit.internal.json

/** This map as a JSON object string, or null if it cannot be encoded. */
fun Map<String, String>.toJson(): String? = runCatching { TapJson.json.encodeToString(this) }.getOrNull()
