@file:JvmName("ApiClientKt")

package com.landanex.dijital.network

import okhttp3.MediaType.Companion.toMediaType

/**
 * This is the shared content type for JSON request bodies, fixed to UTF-8.
 */
internal val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
