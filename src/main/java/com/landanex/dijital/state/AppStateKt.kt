@file:JvmName("AppStateKt")

package com.landanex.dijital.state

import org.json.JSONObject

/**
 * A JSON null becomes null here, where optString alone would give the text "null".
 */
fun JSONObject.orNull(key: String): String? =
    if (isNull(key)) null else optString(key, null)
