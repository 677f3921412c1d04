/*
 * Wraps the app's HTTP JSON API in one suspend function per endpoint, each returning the server's
 * reply as a JSONObject. Every endpoint method only builds a path and an optional body, then hands
 * off to the private get or post helpers, which build an OkHttp request on the IO dispatcher and
 * pass it to execute. The bearer token and user role live in private SharedPreferences, so they
 * persist across app restarts and are shared with any other instance using the same preference
 * name. login writes the token, and later authenticated calls read it on every request. execute
 * turns transport and parse failures into an object with ok set to false, so callers branch on the
 * ok field rather than catching exceptions.
 */
package com.landanex.dijital.network

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Content type attached to every POST body, since all bodies are serialized JSONObjects.
 */
private val JSON_MEDIA = "application/json".toMediaType()

class ApiClient(context: Context) {

    // Holds the token, role and optional server override; apply() makes new values visible to the
    // getters at once while the disk write finishes later.
    private val prefs: SharedPreferences =
        context.getSharedPreferences("landanex_prefs", Context.MODE_PRIVATE)
    // With both timeouts at 15 seconds, a server that does not answer makes a call end after about
    // that long, and execute reports it as a connection error object.
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // Read straight from preferences on each access, so there is no cached copy to go stale. Only
    // this class can set it, through login; clearToken and logout remove it.
    var token: String?
        get() = prefs.getString("api_token", null)
        private set(value) = prefs.edit().putString("api_token", value).apply()

    // Role string stored by login; isAdmin reads it.
    var role: String?
        get() = prefs.getString("api_role", null)
        private set(value) = prefs.edit().putString("api_role", value).apply()

    // A run may point the app at another server through this preference.
    private val baseUrl: String get() = prefs.getString("api_base_url", null) ?: BASE_URL

    // True once a token is stored, whether or not the server still accepts it.
    val isLoggedIn: Boolean get() = token != null

    // Only the two roles "admin" and "staff" count; a null role or "customer" gives false.
    val isAdmin: Boolean get() = role == "admin" || role == "staff"

    // Removes the token and role together, so isLoggedIn and isAdmin both become false.
    fun clearToken() {
        prefs.edit().remove("api_token").remove("api_role").apply()
    }

    // ---- Auth ----

    suspend fun login(email: String, password: String): JSONObject {
        // The device label is a fixed string sent with every login.
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("device_label", "Android (Kotlin)")
        // Sent without an Authorization header, even if an older token is still stored.
        val result = post("/api/mobil/giris", body, authenticated = false)
        // Token and role change only when the reply has ok true; a failed login leaves any earlier
        // session in place.
        if (result.optBoolean("ok")) {
            // When ok is true the reply must contain a token string and a user object, because
            // getString and getJSONObject throw for a missing key and that exception leaves login.
            // A missing role inside user falls back to "customer".
            token = result.getString("token")
            role = result.getJSONObject("user").optString("role", "customer")
        }
        return result
    }

    // The server call is made only when a token exists, and any error from it is ignored. The
    // local session is cleared in every case, so logging out works even while offline.
    suspend fun logout() {
        if (token != null) {
            try { post("/api/mobil/cikis", JSONObject()) } catch (_: Exception) {}
        }
        clearToken()
    }

    // Like every get call, this sends the stored token when there is one.
    suspend fun me() = get("/api/mobil/ben")

    // ---- Genel ----

    suspend fun home() = get("/api/mobil/anasayfa")

    suspend fun categories() = get("/api/mobil/kategoriler")

    // With no slug the path has no query string; with slug "web" it becomes ?kategori=web.
    suspend fun products(categorySlug: String? = null) =
        get("/api/mobil/urunler" + (categorySlug?.let { "?kategori=$it" } ?: ""))

    // The name is URL-encoded, so "my site" is sent as my+site and characters such as & cannot
    // start a new query parameter.
    suspend fun domainSearch(name: String) =
        get("/api/mobil/domain-sorgula?isim=" + URLEncoder.encode(name, "UTF-8"))

    // ---- Müşteri ----

    suspend fun cart() = get("/api/mobil/sepetim")

    // domain_name is left out of the body when no domain is given, rather than being sent as null.
    suspend fun cartAdd(productId: Int, qty: Int = 1, domainName: String? = null): JSONObject {
        val body = JSONObject().put("product_id", productId).put("qty", qty)
        if (domainName != null) body.put("domain_name", domainName)
        return post("/api/mobil/sepet/ekle", body)
    }

    suspend fun cartUpdate(key: String, qty: Int): JSONObject {
        val body = JSONObject().put("key", key).put("qty", qty)
        return post("/api/mobil/sepet/guncelle", body)
    }

    suspend fun cartRemove(key: String): JSONObject {
        val body = JSONObject().put("key", key)
        return post("/api/mobil/sepet/sil", body)
    }

    suspend fun checkout(address: String, phone: String): JSONObject {
        val body = JSONObject().put("address", address).put("phone", phone)
        return post("/api/mobil/odeme/tamamla", body)
    }

    // Sent without a token, so it can be used before logging in.
    suspend fun sendContact(name: String, email: String, message: String): JSONObject {
        val body = JSONObject()
            .put("name", name)
            .put("email", email)
            .put("message", message)
        return post("/api/mobil/iletisim", body, authenticated = false)
    }

    suspend fun orders() = get("/api/mobil/siparislerim")

    suspend fun projects() = get("/api/mobil/projelerim")

    suspend fun projectDetail(id: Int) = get("/api/mobil/projelerim/$id")

    // The project id goes only into the path; the body carries just type and message.
    suspend fun createProjectRequest(projectId: Int, type: String, message: String): JSONObject {
        val body = JSONObject().put("type", type).put("message", message)
        return post("/api/mobil/projelerim/$projectId/talep", body)
    }

    suspend fun projectFilePurchase(projectId: Int, fileId: Int): JSONObject =
        post("/api/mobil/projelerim/$projectId/dosya/$fileId/satin-al", JSONObject())

    suspend fun projectFileDownloadToken(projectId: Int, fileId: Int): JSONObject =
        post("/api/mobil/projelerim/$projectId/dosya/$fileId/indirme-linki", JSONObject())

    suspend fun webmasterCampaigns() = get("/api/mobil/kampanyalar-webmaster")

    suspend fun webmasterCampaignShow(slug: String) = get("/api/mobil/kampanyalar-webmaster/$slug")

    suspend fun webmasterCampaignJoin(slug: String, data: JSONObject): JSONObject =
        post("/api/mobil/kampanyalar-webmaster/$slug/katil", data)

    suspend fun showcaseList() = get("/api/mobil/vaka-calismalari")

    suspend fun showcaseShow(slug: String) = get("/api/mobil/vaka-calismalari/$slug")

    suspend fun referralInfo() = get("/api/mobil/referans")

    // Indirmelerim
    suspend fun myDownloads() = get("/api/mobil/indirmelerim")

    suspend fun downloadToken(fileId: Int): JSONObject =
        post("/api/mobil/indirme-linki/$fileId", JSONObject())

    // Canli destek - musteri tarafi
    suspend fun chatStatus() = get("/api/mobil/canli-destek/durum")

    // Sends the chat text in a one-field body; chatFetch later asks for messages newer than the id
    // it is given.
    suspend fun chatSend(message: String): JSONObject =
        post("/api/mobil/canli-destek/mesaj", JSONObject().put("message", message))

    suspend fun chatFetch(lastId: Int) = get("/api/mobil/canli-destek/mesajlar?last_id=$lastId")

    // ---- Admin ----

    suspend fun adminDashboard() = get("/api/admin/panel")

    // An empty q is encoded as an empty value, giving ?q= with nothing after it.
    suspend fun adminCustomers(q: String = "") =
        get("/api/admin/musteriler?q=" + URLEncoder.encode(q, "UTF-8"))

    suspend fun adminCustomerShow(id: Int) = get("/api/admin/musteriler/$id")

    suspend fun adminCustomerToggle(id: Int): JSONObject =
        post("/api/admin/musteriler/$id/durum", JSONObject())

    suspend fun adminOrders(status: String = "") =
        get("/api/admin/siparisler?status=$status")

    suspend fun adminOrderUpdateStatus(id: Int, status: String): JSONObject =
        post("/api/admin/siparisler/$id/durum", JSONObject().put("status", status))

    suspend fun adminDomainOrders() = get("/api/admin/domainler")

    suspend fun adminDomainOrderUpdateStatus(id: Int, status: String, notes: String): JSONObject =
        post("/api/admin/domainler/$id/durum", JSONObject().put("status", status).put("notes", notes))

    suspend fun adminLicenses() = get("/api/admin/lisanslar")

    suspend fun adminLicenseShow(id: Int) = get("/api/admin/lisanslar/$id")

    suspend fun adminLicenseCreate(data: JSONObject): JSONObject =
        post("/api/admin/lisanslar", data)

    suspend fun adminLicenseReset(id: Int): JSONObject =
        post("/api/admin/lisanslar/$id/sifirla", JSONObject())

    suspend fun adminLicenseRevoke(id: Int, reason: String): JSONObject =
        post("/api/admin/lisanslar/$id/iptal", JSONObject().put("reason", reason))

    suspend fun adminCoupons() = get("/api/admin/kuponlar")

    suspend fun adminCouponSave(data: JSONObject): JSONObject =
        post("/api/admin/kuponlar", data)

    suspend fun adminCouponDelete(id: Int): JSONObject =
        post("/api/admin/kuponlar/$id/sil", JSONObject())

    suspend fun adminCampaigns() = get("/api/admin/kampanyalar")

    suspend fun adminCampaignSave(data: JSONObject): JSONObject =
        post("/api/admin/kampanyalar", data)

    suspend fun adminCampaignDelete(id: Int): JSONObject =
        post("/api/admin/kampanyalar/$id/sil", JSONObject())

    suspend fun adminPages() = get("/api/admin/sayfalar")

    suspend fun adminPageSave(data: JSONObject): JSONObject =
        post("/api/admin/sayfalar", data)

    suspend fun adminPageDelete(id: Int): JSONObject =
        post("/api/admin/sayfalar/$id/sil", JSONObject())

    suspend fun adminSeoSettings() = get("/api/admin/seo")

    suspend fun adminSeoSave(data: JSONObject): JSONObject =
        post("/api/admin/seo", data)

    suspend fun adminLayoutSettings() = get("/api/admin/anasayfa-duzeni")

    // The two objects are nested unchanged under sort_order and is_visible in a single body.
    suspend fun adminLayoutSave(order: JSONObject, visible: JSONObject): JSONObject {
        val body = JSONObject().put("sort_order", order).put("is_visible", visible)
        return post("/api/admin/anasayfa-duzeni", body)
    }

    suspend fun adminAuditLog(action: String = "") =
        get("/api/admin/denetim?action=$action")

    // Webmaster kampanyalari admin
    suspend fun adminWebmasterCampaigns() = get("/api/admin/kampanyalar-webmaster")

    suspend fun adminWebmasterCampaignShow(id: Int) = get("/api/admin/kampanyalar-webmaster/$id")

    suspend fun adminWebmasterCampaignSave(data: JSONObject): JSONObject =
        post("/api/admin/kampanyalar-webmaster", data)

    suspend fun adminWebmasterCampaignDelete(id: Int): JSONObject =
        post("/api/admin/kampanyalar-webmaster/$id/sil", JSONObject())

    suspend fun adminWebmasterCampaignEntryStatus(entryId: Int, status: String): JSONObject =
        post("/api/admin/kampanyalar-webmaster/basvuru/$entryId/durum", JSONObject().put("status", status))

    // Referans ve ajans admin
    suspend fun adminReferralCodes() = get("/api/admin/referanslar")

    suspend fun adminReferralCodeCreate(code: String, limit: Int): JSONObject =
        post("/api/admin/referanslar", JSONObject().put("code", code).put("usage_limit", limit))

    suspend fun adminReferralCodeShow(id: Int) = get("/api/admin/referanslar/$id")

    suspend fun adminReferralPromoteAgency(userId: Int, commissionPercent: Double): JSONObject =
        post("/api/admin/referanslar/ajans-yap", JSONObject().put("user_id", userId).put("commission_percent", commissionPercent))

    suspend fun adminReferralToggleActive(id: Int): JSONObject =
        post("/api/admin/referanslar/$id/durum", JSONObject())

    suspend fun adminReferralMarkPaid(useId: Int): JSONObject =
        post("/api/admin/referanslar/odeme/$useId", JSONObject())

    // Proje ve canli destek admin
    suspend fun adminProjects() = get("/api/admin/projeler")

    suspend fun adminProjectSearch(q: String) =
        get("/api/admin/projeler?q=" + URLEncoder.encode(q, "UTF-8"))

    suspend fun adminProjectShow(id: Int) = get("/api/admin/projeler/$id")

    suspend fun adminProjectCreate(data: JSONObject): JSONObject = post("/api/admin/projeler", data)

    suspend fun adminProjectUpdate(id: Int, data: JSONObject): JSONObject = post("/api/admin/projeler/$id/guncelle", data)

    // A null reply is sent as an empty string, so admin_reply is always present in the body.
    suspend fun adminProjectRequestUpdate(id: Int, status: String, reply: String?): JSONObject =
        post("/api/admin/talepler/$id/guncelle", JSONObject().put("status", status).put("admin_reply", reply ?: ""))

    suspend fun adminLiveChatSessions(status: String = "") = get("/api/admin/canli-destek?status=$status")

    suspend fun adminLiveChatShow(id: Int) = get("/api/admin/canli-destek/$id")

    // Each of message and status is added only when it is not null. If both are null, the body is
    // an empty JSON object.
    suspend fun adminLiveChatReply(id: Int, message: String?, status: String?): JSONObject {
        val body = JSONObject()
        if (message != null) body.put("message", message)
        if (status != null) body.put("status", status)
        return post("/api/admin/canli-destek/$id/yanitla", body)
    }

    suspend fun adminBillingSettings() = get("/api/admin/odeme-ayarlari")

    suspend fun adminBillingSave(data: JSONObject): JSONObject =
        post("/api/admin/odeme-ayarlari", data)

    // ---- Iç yardımcılar ----

    private suspend fun get(path: String): JSONObject = withContext(Dispatchers.IO) {
        // The base URL is read again on every request, so a changed override preference applies to
        // the next call.
        val request = Request.Builder()
            .url("$baseUrl$path")
            .get()
        // GET requests attach the token whenever one is stored; they have no authenticated switch.
        token?.let { request.addHeader("Authorization", "Bearer $it") }
        execute(request.build())
    }

    // The authenticated flag only decides whether the Authorization header is added. Passing false
    // sends no token, as login and sendContact do.
    private suspend fun post(path: String, body: JSONObject, authenticated: Boolean = true): JSONObject =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("$baseUrl$path")
                .post(body.toString().toRequestBody(JSON_MEDIA))
            if (authenticated) {
                token?.let { request.addHeader("Authorization", "Bearer $it") }
            }
            execute(request.build())
        }

    // Runs the call on the calling thread and blocks it, so the get and post helpers wrap it in
    // Dispatchers.IO. The reply body is parsed as JSON whatever the HTTP status, so a 4xx or 5xx
    // reply with a JSON body comes back unchanged. A missing body becomes "{}", which parses to an
    // empty object whose optBoolean("ok") is false.
    internal fun execute(request: Request): JSONObject =
        try {
            // use closes the response after the body has been read, on both the success path and
            // the parse-failure path.
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string() ?: "{}"
                try {
                    JSONObject(raw)
                } catch (e: Exception) {
                    // A body that is not a JSON object becomes ok false with a message that
                    // includes the HTTP code, for example 502 for an HTML error page.
                    JSONObject().put("ok", false)
                        .put("message", "Sunucudan geçersiz yanıt (HTTP ${response.code}).")
                }
            }
        } catch (e: Exception) {
            // Exceptions from the call itself, such as timeouts or failed host lookups, become ok
            // false with the exception message, so callers never see a network exception from this
            // method.
            JSONObject().put("ok", false).put("message", "Bağlantı hatası: ${e.message}")
        }

    companion object {
        /**
         * Used whenever the api_base_url preference is absent.
         */
        const val BASE_URL = "https://shop.example"
    }
}
