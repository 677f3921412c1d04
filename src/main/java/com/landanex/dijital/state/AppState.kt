/*
 * Keeps the signed-in user's session as Compose state that screens read, and updates it from
 * ApiClient calls. The fields start from what ApiClient holds locally; refreshMe, login and logout
 * then overwrite them, and only this class can set them. Each method writes state after its
 * ApiClient call returns.
 */
package com.landanex.dijital.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.landanex.dijital.network.ApiClient
import org.json.JSONObject

/** Uygulamanın oturum durumu. */
class AppState(val api: ApiClient) {

    /**
     * This starts from ApiClient's local view, before any server check. userName and userEmail
     * stay null until refreshMe or login succeeds.
     */
    var loggedIn by mutableStateOf(api.isLoggedIn)
        private set
    var isAdmin by mutableStateOf(api.isAdmin)
        private set
    var userName by mutableStateOf<String?>(null)
        private set
    var userEmail by mutableStateOf<String?>(null)
        private set

    /** Sunucudan oturum durumunu doğrular. */
    suspend fun refreshMe() {
        // With no login there is nothing to verify, so every field keeps its current value.
        if (!api.isLoggedIn) return
        val json = api.me()
        if (json.optBoolean("ok")) {
            // getJSONObject throws JSONException if an ok reply has no "user" object, and the
            // exception propagates to the caller.
            val user = json.getJSONObject("user")
            userName = user.optString("name")
            userEmail = user.optString("email")
            loggedIn = true
            // isAdmin is taken from ApiClient after the call, not from the reply JSON.
            isAdmin = api.isAdmin
        } else {
            // Oturum geçersiz — token'ı temizle.
            api.clearToken()
            loggedIn = false
            isAdmin = false
        }
    }

    /** Giriş yapar; hata mesajını döndürür (null = başarılı). */
    suspend fun login(email: String, password: String): String? {
        val json = api.login(email, password)
        return if (json.optBoolean("ok")) {
            val user = json.getJSONObject("user")
            userName = user.optString("name")
            userEmail = user.optString("email")
            loggedIn = true
            // isAdmin is taken from ApiClient after the login call, not from the reply JSON.
            isAdmin = api.isAdmin
            null
        } else {
            // A failed reply without a "message" field yields this fallback text.
            json.optString("message", "Giriş başarısız.")
        }
    }

    suspend fun logout() {
        api.logout()
        loggedIn = false
        isAdmin = false
        userName = null
        userEmail = null
    }
}

/**
 * Gives null both when the key is absent and when its value is JSON null, so {"a":null} yields
 * null for "a"; otherwise it returns the value as a string.
 */
fun JSONObject.orNull(key: String): String? =
    if (isNull(key)) null else optString(key, null)
