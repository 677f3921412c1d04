// A small in-process stand-in for the shop's JSON HTTP API, for the start and the tests. Written
// from the app's callers (ApiClient and the screens), answering with the keys they read; it is not
// the real server. Its data lives in ShopStubStore.
package com.landanex.dijital.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID

/**
 * Serves the shop's API on 127.0.0.1 at a free port: `val server = ShopStubServer().start()`, point
 * the "api_base_url" preference at [baseUrl], `server.stop()` at the end. [store] holds the data.
 *
 * Every answer has "ok"; a refusal is {ok:false, message} with 401 without a valid Bearer token,
 * 403 on /api/admin/... for a user neither admin nor staff, 404 for an unknown record, 422 for
 * blank or bad input. Open without a token: giris, iletisim, anasayfa, kategoriler, urunler,
 * domain-sorgula, vaka-calismalari. Each admin write adds an audit entry. Records carry their id
 * plus the keys the screens read. Some of the contracts:
 * - GET /api/admin/anasayfa-duzeni: {ok, sections:[{key, label, sort_order, is_visible (boolean)}]}
 *   sorted by sort_order; POST the same path {sort_order:{key:n}, is_visible:{key:true|1}} saves
 *   the keys given and answers {ok, message, sections}.
 * - GET /api/admin/denetim?action=A: {ok, logs:[{id, action, user_name, details, created_at}]},
 *   newest first; an empty action gives all. Actions: order.status, domain.status, license.create,
 *   license.reset, license.revoke, coupon.save, coupon.delete, campaign.save, campaign.delete,
 *   page.save, page.delete, seo.save, layout.save, project.assign, project.update, request.reply,
 *   webmaster.save, webmaster.entry, referral.create, chat.reply, billing.save.
 * - POST /api/admin/lisanslar {product_name, customer_email, type, max_activations};
 *   POST /api/admin/lisanslar/{id}/sifirla drops the activations; .../iptal {reason} revokes.
 * - POST /api/admin/referanslar {code (blank: generated), usage_limit}.
 * - GET /api/admin/projeler?q=Q: {ok, projects:[{id, name, email}]} (name, user's name or e-mail
 *   containing Q); POST /api/admin/projeler {project_id, name, email} assigns the project to the
 *   user with that e-mail (a new customer if none).
 * - Live chat quick_replies: [{id, title, message}]. Webmaster campaign art_type: web, mobil, grafik.
 * - Saves of coupons, campaigns and pages create without "id" and change only the keys sent with
 *   one; campaigns take {name, budget, is_active}, pages {title, slug, content, is_published}.
 * - A project file's "satin-al" records a request (type satin_alma) and leaves the file
 *   unpurchased; only a purchased file gets a download link.
 */
class ShopStubServer {
    val store = ShopStubStore()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): ShopStubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private class Refusal(val status: Int, message: String) : Exception(message)

    private class Call(
        val params: Map<String, String>,
        val query: Map<String, String>,
        val body: JSONObject,
        val user: User?,
        val token: String?,
    ) {
        val me: User get() = user!!
        fun id(name: String = "id") = params.getValue(name).toIntOrNull() ?: -1
        fun str(key: String) = body.optString(key, "").trim()
        fun has(key: String) = body.has(key)
        fun flag(key: String) = flagOf(body.opt(key))
        // An empty or missing query value matches every record.
        fun matches(key: String, value: String) = query[key].isNullOrEmpty() || query[key] == value
    }

    private class Route(val method: String, val pattern: List<String>, val open: Boolean, val handler: Call.() -> JSONObject)

    private val routes = mutableListOf<Route>()

    private fun get(path: String, open: Boolean = false, handler: Call.() -> JSONObject) {
        routes += Route("GET", path.split("/"), open, handler)
    }

    private fun post(path: String, open: Boolean = false, handler: Call.() -> JSONObject) {
        routes += Route("POST", path.split("/"), open, handler)
    }

    init {
        post("/api/mobil/giris", open = true) { login() }
        post("/api/mobil/cikis") { obj().also { store.tokens.remove(token) } }
        get("/api/mobil/ben") { obj("user" to userJson(me)) }
        get("/api/mobil/anasayfa", open = true) { home() }
        get("/api/mobil/kategoriler", open = true) { obj("categories" to categoriesJson()) }
        get("/api/mobil/urunler", open = true) {
            query["kategori"]?.takeIf { it.isNotEmpty() }?.let { slug -> store.categories.findOr404("Kategori bulunamadı.") { it.slug == slug } }
            obj("products" to store.products.filter { matches("kategori", it.category) }.arr(::productJson))
        }
        get("/api/mobil/domain-sorgula", open = true) { domainSearch() }
        get("/api/mobil/sepetim") { cart() }
        post("/api/mobil/sepet/ekle") { cartAdd() }
        post("/api/mobil/sepet/guncelle") { cartUpdate() }
        post("/api/mobil/sepet/sil") { obj().also { cartLines() -= cartLine() } }
        post("/api/mobil/odeme/tamamla") { checkout() }
        post("/api/mobil/iletisim", open = true) { contact() }
        get("/api/mobil/siparislerim") { myOrders() }
        get("/api/mobil/projelerim") { myProjects() }
        get("/api/mobil/projelerim/{id}") { projectDetail() }
        post("/api/mobil/projelerim/{id}/talep") { projectRequest() }
        post("/api/mobil/projelerim/{id}/dosya/{fid}/satin-al") { filePurchase() }
        post("/api/mobil/projelerim/{id}/dosya/{fid}/indirme-linki") { fileLink() }
        get("/api/mobil/indirmelerim") { downloads() }
        post("/api/mobil/indirme-linki/{id}") { downloadLink() }
        get("/indir/{token}", open = true) { obj("file" to (store.downloadLinks[params["token"]!!] ?: fail(404, "Bağlantı geçersiz."))) }
        get("/api/mobil/referans") { referral() }
        get("/api/mobil/kampanyalar-webmaster") { webmasterCampaigns() }
        get("/api/mobil/kampanyalar-webmaster/{slug}") { webmasterCampaign() }
        post("/api/mobil/kampanyalar-webmaster/{slug}/katil") { webmasterJoin() }
        get("/api/mobil/vaka-calismalari", open = true) { showcases() }
        get("/api/mobil/vaka-calismalari/{slug}", open = true) { showcase() }
        get("/api/mobil/canli-destek/durum") { obj("status" to (mySession()?.status ?: "yok"), "online" to true) }
        post("/api/mobil/canli-destek/mesaj") { chatSend() }
        get("/api/mobil/canli-destek/mesajlar") { chatFetch() }

        get("/api/admin/panel") { dashboard() }
        get("/api/admin/musteriler") { customers() }
        get("/api/admin/musteriler/{id}") { customer() }
        get("/api/admin/siparisler") { adminOrders() }
        post("/api/admin/siparisler/{id}/durum") { orderStatus() }
        get("/api/admin/domainler") { adminDomains() }
        post("/api/admin/domainler/{id}/durum") { domainStatus() }
        get("/api/admin/lisanslar") { obj("licenses" to store.licenses.arr(::licenseJson)) }
        post("/api/admin/lisanslar") { licenseCreate() }
        get("/api/admin/lisanslar/{id}") { license() }
        post("/api/admin/lisanslar/{id}/sifirla") { licenseReset() }
        post("/api/admin/lisanslar/{id}/iptal") { licenseRevoke() }
        get("/api/admin/kuponlar") { obj("coupons" to store.coupons.arr(::couponJson)) }
        post("/api/admin/kuponlar") { couponSave() }
        post("/api/admin/kuponlar/{id}/sil") { couponDelete() }
        get("/api/admin/kampanyalar") { campaigns() }
        post("/api/admin/kampanyalar") { campaignSave() }
        post("/api/admin/kampanyalar/{id}/sil") { campaignDelete() }
        get("/api/admin/sayfalar") { pages() }
        post("/api/admin/sayfalar") { pageSave() }
        post("/api/admin/sayfalar/{id}/sil") { pageDelete() }
        get("/api/admin/seo") { obj("settings" to JSONObject(store.seo.toMap())) }
        post("/api/admin/seo") { saveSettings(store.seo, "seo.save", "SEO ayarları kaydedildi.") }
        get("/api/admin/anasayfa-duzeni") { obj("sections" to layoutJson()) }
        post("/api/admin/anasayfa-duzeni") { layoutSave() }
        get("/api/admin/denetim") { auditLog() }
        get("/api/admin/projeler") { adminProjects() }
        post("/api/admin/projeler") { projectAssign() }
        get("/api/admin/projeler/{id}") { adminProject() }
        post("/api/admin/projeler/{id}/guncelle") { projectUpdate() }
        post("/api/admin/talepler/{id}/guncelle") { requestReply() }
        get("/api/admin/kampanyalar-webmaster") { adminWebmasterCampaigns() }
        post("/api/admin/kampanyalar-webmaster") { webmasterSave() }
        get("/api/admin/kampanyalar-webmaster/{id}") { adminWebmasterCampaign() }
        post("/api/admin/kampanyalar-webmaster/basvuru/{id}/durum") { entryStatus() }
        get("/api/admin/referanslar") { obj("codes" to store.referralCodes.arr(::codeJson)) }
        post("/api/admin/referanslar") { referralCreate() }
        get("/api/admin/referanslar/{id}") { referralDetail() }
        get("/api/admin/canli-destek") { chatSessions() }
        get("/api/admin/canli-destek/{id}") { chatSession() }
        post("/api/admin/canli-destek/{id}/yanitla") { chatReply() }
        get("/api/admin/odeme-ayarlari") { obj("settings" to JSONObject(store.billing.toMap())) }
        post("/api/admin/odeme-ayarlari") { saveSettings(store.billing, "billing.save", "Ödeme ve fatura ayarları kaydedildi.") }
        server.createContext("/") { handle(it) }
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val (status, json) = try {
            synchronized(store) { 200 to dispatch(ex) }
        } catch (r: Refusal) {
            r.status to obj("ok" to false, "message" to r.message)
        } catch (e: Exception) {
            500 to obj("ok" to false, "message" to "Sunucu hatası: $e")
        }
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(ex: HttpExchange): JSONObject {
        val path = ex.requestURI.path
        val segments = path.trimEnd('/').split("/")
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        for (route in routes) {
            if (route.method != ex.requestMethod || route.pattern.size != segments.size) continue
            val params = mutableMapOf<String, String>()
            val matches = route.pattern.indices.all { i ->
                val part = route.pattern[i]
                if (part.startsWith("{")) { params[part.trim('{', '}')] = segments[i]; true } else part == segments[i]
            }
            if (!matches) continue
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val user = token?.let { store.tokens[it] }?.let { store.user(it) }
            if (!route.open && user == null) fail(401, "Oturum açmanız gerekiyor.")
            if (path.startsWith("/api/admin/") && user?.role !in setOf("admin", "staff")) fail(403, "Bu işlem için yetkiniz yok.")
            val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
                .associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=", "")) }
            val body = try { JSONObject(text.ifBlank { "{}" }) } catch (e: Exception) { fail(400, "Geçersiz JSON.") }
            return route.handler(Call(params, query, body, user, token)).apply { if (!has("ok")) put("ok", true) }
        }
        fail(404, "Bulunamadı.")
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    // ---- Helpers ----

    private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in pairs) put(k, v ?: JSONObject.NULL) }

    private fun <T> List<T>.arr(item: (T) -> JSONObject) = JSONArray().also { a -> forEach { a.put(item(it)) } }

    private inline fun <T> List<T>.findOr404(notFound: String, test: (T) -> Boolean) = firstOrNull(test) ?: fail(404, notFound)

    private fun money(value: Double) = String.format(Locale.ROOT, "%.2f", value)

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")

    private fun slugify(text: String) = text.lowercase(Locale("tr"))
        .map { c -> "çğıöşü".indexOf(c).let { if (it >= 0) "cgiosu"[it] else c } }
        .joinToString("") { if (it in 'a'..'z' || it in '0'..'9') "$it" else "-" }
        .replace(Regex("-+"), "-").trim('-')

    private fun userJson(u: User) = obj("name" to u.name, "email" to u.email, "role" to u.role)

    private fun categoriesJson() = store.categories.arr { obj("slug" to it.slug, "name" to it.name) }

    private fun productJson(p: Product) = obj(
        "id" to p.id, "name" to p.name, "price" to money(p.price), "billing_period" to p.billingPeriod,
        "description" to p.description, "features" to p.features,
    )

    private fun messageJson(m: ChatMessage) =
        obj("id" to m.id, "sender_role" to m.senderRole, "message" to m.message, "read_by_admin" to m.readByAdmin)

    private fun licenseJson(l: License) = obj(
        "id" to l.id, "product_name" to l.productName, "customer_email" to l.customerEmail,
        "activation_count" to store.activations.count { it.licenseId == l.id },
        "max_activations" to l.maxActivations, "status" to l.status, "display_serial" to l.serial,
    )

    private fun couponJson(c: Coupon) = obj(
        "id" to c.id, "code" to c.code, "discount_type" to c.discountType, "discount_value" to c.discountValue,
        "min_order_amount" to c.minOrderAmount, "is_active" to c.isActive, "used_count" to c.usedCount,
    )

    private fun codeJson(c: ReferralCode) = obj(
        "id" to c.id, "code" to c.code, "used_count" to store.referralUses.count { it.codeId == c.id },
        "max_uses" to c.maxUses, "status" to c.status,
    )

    private fun layoutJson() = store.layout.sortedBy { it.sortOrder }.arr {
        obj("key" to it.key, "label" to it.label, "sort_order" to it.sortOrder, "is_visible" to it.isVisible)
    }

    private fun Call.required(key: String, message: String) = str(key).ifEmpty { fail(422, message) }

    private fun Call.audit(action: String, details: String) {
        store.auditLogs += AuditLog(store.nextId(), action, me.name, details)
    }

    // ---- Customer ----

    private fun Call.home() =
        obj("categories" to categoriesJson(), "featured" to store.products.filter { it.featured }.arr(::productJson))

    private fun Call.login(): JSONObject {
        val u = store.users.firstOrNull { it.email.equals(str("email"), true) && it.password == body.optString("password") }
            ?: fail(401, "E-posta veya şifre hatalı.")
        val token = newToken()
        store.tokens[token] = u.id
        return obj("token" to token, "user" to userJson(u))
    }

    // Every TLD that has a domain product is tried with the name's first label.
    private fun Call.domainSearch(): JSONObject {
        val name = query["isim"].orEmpty().trim().lowercase().substringBefore('.').filter { it.isLetterOrDigit() || it == '-' }
        if (name.isEmpty()) fail(422, "Geçerli bir alan adı girin.")
        val byTld = store.products.filter { it.tld != null }.associateBy { it.tld!! }
        val results = byTld.keys.toList().arr { tld ->
            val free = store.isDomainFree("$name.$tld")
            val message = if (free) "Alan adı müsait." else "Bu alan adı kayıtlı."
            obj("domain" to "$name.$tld", "tld" to tld, "available" to free, "message" to message)
        }
        val productByTld = JSONObject().apply { byTld.forEach { (tld, p) -> put(tld, productJson(p)) } }
        return obj("results" to results, "product_by_tld" to productByTld)
    }

    private fun Call.cartLines() = store.carts.getOrPut(me.id) { mutableListOf() }

    private fun Call.cartLine() = cartLines().findOr404("Sepette böyle bir ürün yok.") { it.key == str("key") }

    private fun Call.cart() = obj("items" to cartLines().arr {
        obj("key" to it.key, "name" to it.name, "price" to money(it.price), "qty" to it.qty, "domain_name" to it.domainName)
    })

    private fun Call.cartAdd(): JSONObject {
        val p = store.products.findOr404("Ürün bulunamadı.") { it.id == body.optInt("product_id") }
        val domain = str("domain_name").lowercase().ifEmpty { null }
        if (domain != null && !store.isDomainFree(domain)) fail(422, "Bu alan adı kayıtlı.")
        val key = if (domain == null) "p${p.id}" else "p${p.id}-$domain"
        val qty = body.optInt("qty", 1).coerceAtLeast(1)
        val line = cartLines().firstOrNull { it.key == key }
        if (line != null) line.qty += qty
        else cartLines() += CartLine(key, p.id, if (domain == null) p.name else "${p.name}: $domain", p.price, qty, domain)
        return obj("message" to "Ürün sepete eklendi.")
    }

    private fun Call.cartUpdate(): JSONObject {
        val line = cartLine()
        val qty = body.optInt("qty", 1)
        if (qty < 1) cartLines() -= line else line.qty = qty
        return obj()
    }

    private fun Call.checkout(): JSONObject {
        val lines = cartLines()
        if (lines.isEmpty()) fail(422, "Sepetiniz boş.")
        val address = required("address", "Adres ve telefon zorunludur.")
        val phone = required("phone", "Adres ve telefon zorunludur.")
        val order = Order(store.nextId(), me.id, lines.sumOf { it.price * it.qty }, "pending", address, phone, lines.toList())
        store.orders += order
        for (domain in lines.mapNotNull { it.domainName }) {
            store.domains += DomainRegistration(store.nextId(), me.id, domain, "${me.email} / $phone")
        }
        lines.clear()
        return obj("order_id" to order.id, "total" to money(order.total), "message" to "Siparişiniz oluşturuldu.")
    }

    private fun Call.contact(): JSONObject {
        if (listOf("name", "email", "message").any { str(it).isEmpty() }) fail(422, "Ad, e-posta ve mesaj zorunludur.")
        store.contactMessages += ContactMessage(store.nextId(), str("name"), str("email"), str("message"))
        return obj("message" to "Mesajınız alındı, en kısa sürede dönüş yapacağız.")
    }

    private fun Call.myOrders() = obj("orders" to store.orders.filter { it.userId == me.id }.reversed().arr {
        obj("id" to it.id, "clientName" to me.name, "status" to it.status)
    })

    private fun Call.myProjects() = obj("projects" to store.projects.filter { it.userId == me.id }.arr {
        obj("id" to it.id, "name" to it.name, "status" to it.status, "progress" to it.progress, "url" to it.projectUrl)
    })

    private fun Call.myProject() = store.projects.findOr404("Proje bulunamadı.") { it.id == id() && it.userId == me.id }

    private fun Call.myFile(): ProjectFile {
        val p = myProject()
        return store.projectFiles.findOr404("Dosya bulunamadı.") { it.id == id("fid") && it.projectId == p.id }
    }

    private fun Call.projectDetail(): JSONObject {
        val p = myProject()
        return obj(
            "project" to obj("id" to p.id, "name" to p.name, "version" to p.version, "status" to p.status, "project_url" to p.projectUrl),
            "files" to store.projectFiles.filter { it.projectId == p.id }.arr {
                obj("id" to it.id, "name" to it.name, "purchased" to it.purchased)
            },
            "requests" to store.requests.filter { it.projectId == p.id }.arr {
                obj("id" to it.id, "type" to it.type, "message" to it.message, "status" to it.status)
            },
        )
    }

    private fun Call.projectRequest(): JSONObject {
        val p = myProject()
        val message = required("message", "Mesaj boş olamaz.")
        store.requests += ProjectRequest(store.nextId(), p.id, str("type").ifEmpty { "diger" }, message)
        return obj("message" to "Talebiniz gönderildi.")
    }

    // The request is recorded for the admin; the file stays unpurchased until someone marks it.
    private fun Call.filePurchase(): JSONObject {
        val f = myFile()
        if (f.purchased) fail(422, "Bu dosya zaten satın alındı.")
        store.requests += ProjectRequest(store.nextId(), f.projectId, "satin_alma", "${f.name} için satın alma talebi", fileId = f.id)
        return obj("message" to "Talebiniz alındı; ödeme onaylanınca dosya açılacak.")
    }

    private fun Call.fileLink(): JSONObject {
        val f = myFile()
        if (!f.purchased) fail(403, "Bu dosyayı indirmek için önce satın almalısınız.")
        return obj("download_url" to link(f.name))
    }

    private fun link(file: String) = newToken().let { store.downloadLinks[it] = file; "$baseUrl/indir/$it" }

    // Downloads are the app products of the user's paid, shipped or completed orders.
    private fun Call.boughtApps() = store.orders.filter { it.userId == me.id && it.status in PAID }
        .flatMap { o -> o.lines.map { it.productId } }.toSet()
        .map { id -> store.products.first { it.id == id } }
        .filter { it.category == "masaustu-uygulama" || it.category == "mobil-uygulama" }

    private fun Call.downloads() = obj("products" to boughtApps().arr { p ->
        val files = store.productFiles.filter { it.productId == p.id }.arr {
            obj("id" to it.id, "file_type" to it.fileType, "version" to it.version)
        }
        obj("id" to p.id, "name" to p.name, "files" to files)
    })

    private fun Call.downloadLink(): JSONObject {
        val bought = boughtApps()
        val f = store.productFiles.firstOrNull { f -> f.id == id() && bought.any { it.id == f.productId } }
            ?: fail(403, "Bu dosya için indirme hakkınız yok.")
        return obj("download_url" to link("${bought.first { it.id == f.productId }.name} v${f.version}.${f.fileType}"))
    }

    // A customer without a code gets one on the first visit.
    private fun Call.referral(): JSONObject {
        val code = store.referralCodes.firstOrNull { it.userId == me.id }
            ?: ReferralCode(store.nextId(), "REF${me.id}", me.id, "standart", 0, 50.0, 10).also { store.referralCodes += it }
        val uses = store.referralUses.filter { it.codeId == code.id }
        return obj(
            "code" to obj(
                "code" to code.code, "type" to code.type, "commission_percent" to code.commissionPercent,
                "fixed_bonus" to money(code.fixedBonus),
            ),
            "referral_link" to "$baseUrl/?ref=${code.code}",
            "total_pending" to uses.filter { it.status == "bekliyor" }.sumOf { it.commission },
            "total_earned" to uses.filter { it.status == "odendi" }.sumOf { it.commission },
            "uses" to uses.arr {
                obj("id" to it.id, "referred_name" to it.referredName, "commission" to money(it.commission), "status" to it.status)
            },
        )
    }

    // Customers see every campaign but drafts.
    private fun Call.visibleCampaign() =
        store.webmasterCampaigns.findOr404("Kampanya bulunamadı.") { it.slug == params["slug"] && it.status != "taslak" }

    private fun Call.webmasterCampaigns() = obj("campaigns" to store.webmasterCampaigns.filter { it.status != "taslak" }.arr {
        obj(
            "id" to it.id, "slug" to it.slug, "title" to it.title, "type" to it.type, "art_type" to it.artType,
            "budget_label" to it.budgetLabel,
        )
    })

    private fun Call.webmasterCampaign(): JSONObject {
        val c = visibleCampaign()
        return obj(
            "campaign" to obj("id" to c.id, "title" to c.title, "description" to c.description, "type" to c.type, "status" to c.status),
            "entries" to store.entries.filter { it.campaignId == c.id }.arr { obj("id" to it.id, "name" to it.name) },
        )
    }

    private fun Call.webmasterJoin(): JSONObject {
        val c = visibleCampaign()
        if (c.status != "aktif") fail(422, "Bu kampanya kapalı.")
        val name = required("name", "Ad ve e-posta zorunludur.")
        val email = required("email", "Ad ve e-posta zorunludur.")
        val amount = if (c.type != "ihale") null
        else str("teklif").replace(',', '.').toDoubleOrNull() ?: fail(422, "Geçerli bir teklif girin.")
        store.entries += CampaignEntry(store.nextId(), c.id, me.id, name, email, str("phone"), amount, str("message"))
        return obj("message" to "Başvurunuz alındı.")
    }

    private fun Call.showcases() = obj("projects" to store.showcases.arr {
        obj("slug" to it.slug, "name" to it.name, "summary" to it.summary)
    })

    private fun Call.showcase(): JSONObject {
        val s = store.showcases.findOr404("Bulunamadı.") { it.slug == params["slug"] }
        return obj("project" to obj(
            "slug" to s.slug, "name" to s.name, "summary" to s.summary, "client_testimonial" to s.testimonial,
            "client_display_name" to s.clientName,
        ))
    }

    private fun Call.mySession() = store.chatSessions.firstOrNull { it.userId == me.id }

    private fun Call.chatSend(): JSONObject {
        val text = required("message", "Mesaj boş olamaz.")
        val session = mySession() ?: ChatSession(store.nextId(), me.id).also { store.chatSessions += it }
        session.status = "acik"
        val message = ChatMessage(store.nextId(), session.id, "customer", text).also { store.chatMessages += it }
        return obj("id" to message.id)
    }

    private fun Call.chatFetch(): JSONObject {
        val after = query["last_id"]?.toIntOrNull() ?: 0
        val session = mySession()
        return obj("messages" to store.chatMessages.filter { it.sessionId == session?.id && it.id > after }.arr(::messageJson))
    }

    // ---- Admin ----

    private fun Call.dashboard(): JSONObject {
        val today = now().take(10)
        val stats = obj(
            "total_orders" to store.orders.size,
            "pending_orders" to store.orders.count { it.status == "pending" },
            "revenue" to money(store.orders.filter { it.status in PAID }.sumOf { it.total }),
            "customers" to store.users.count { it.role == "customer" },
            "active_licenses" to store.licenses.count { it.status == "active" },
            "pending_domains" to store.domains.count { it.status == "pending" },
            "open_project_requests" to store.requests.count { it.status == "acik" },
            "audit_today" to store.auditLogs.count { it.createdAt.startsWith(today) },
        )
        return obj("stats" to stats, "recentOrders" to store.orders.takeLast(5).reversed().arr {
            obj("id" to it.id, "user_name" to store.user(it.userId).name, "total" to money(it.total), "status" to it.status)
        })
    }

    private fun Call.customers(): JSONObject {
        val q = query["q"].orEmpty().trim()
        val found = store.users.filter { it.role == "customer" && (it.name.contains(q, true) || it.email.contains(q, true)) }
        return obj("customers" to found.arr { obj("id" to it.id, "name" to it.name, "email" to it.email, "created_at" to it.createdAt) })
    }

    private fun Call.customer(): JSONObject {
        val u = store.users.findOr404("Müşteri bulunamadı.") { it.id == id() && it.role == "customer" }
        return obj(
            "customer" to obj("id" to u.id, "name" to u.name, "email" to u.email, "created_at" to u.createdAt),
            "orders" to store.orders.filter { it.userId == u.id }.reversed().arr {
                obj("id" to it.id, "total" to money(it.total), "status" to it.status)
            },
        )
    }

    private fun Call.adminOrders() = obj("orders" to store.orders.filter { matches("status", it.status) }.reversed().arr {
        obj("id" to it.id, "oid" to it.id, "final_total" to money(it.total), "status" to it.status)
    })

    private fun Call.orderStatus(): JSONObject {
        val o = store.orders.findOr404("Sipariş bulunamadı.") { it.id == id() }
        o.status = required("status", "Durum gerekli.")
        audit("order.status", "Sipariş #${o.id}: ${o.status}")
        return obj("message" to "Sipariş durumu güncellendi.")
    }

    private fun Call.adminDomains() = obj("registrations" to store.domains.reversed().arr {
        obj(
            "id" to it.id, "domain" to it.domain, "name" to store.user(it.userId).name, "contact" to it.contact,
            "status" to it.status, "notes" to it.notes,
        )
    })

    private fun Call.domainStatus(): JSONObject {
        val d = store.domains.findOr404("Kayıt bulunamadı.") { it.id == id() }
        d.status = required("status", "Durum gerekli.")
        d.notes = str("notes")
        audit("domain.status", "${d.domain}: ${d.status}")
        return obj("message" to "Domain durumu güncellendi.")
    }

    private fun Call.lic() = store.licenses.findOr404("Lisans bulunamadı.") { it.id == id() }

    private fun Call.license(): JSONObject {
        val l = lic()
        return obj("license" to licenseJson(l), "activations" to store.activations.filter { it.licenseId == l.id }.arr {
            obj("id" to it.id, "device_label" to it.deviceLabel, "device_fingerprint" to it.fingerprint, "activated_at" to it.activatedAt)
        })
    }

    private fun Call.licenseCreate(): JSONObject {
        val name = required("product_name", "Ürün adı ve müşteri e-postası zorunludur.")
        val email = required("customer_email", "Ürün adı ve müşteri e-postası zorunludur.")
        val serial = newToken().uppercase().let { "LNX-${it.take(4)}-${it.substring(4, 8)}" }
        val max = body.optInt("max_activations", 1).coerceAtLeast(1)
        val l = License(store.nextId(), name, email, str("type").ifEmpty { "web" }, max, serial).also { store.licenses += it }
        audit("license.create", "${l.productName} → ${l.customerEmail} (${l.serial})")
        return obj("id" to l.id, "message" to "Lisans oluşturuldu.")
    }

    private fun Call.licenseReset(): JSONObject {
        val l = lic()
        store.activations.removeAll { it.licenseId == l.id }
        audit("license.reset", "${l.serial} aktivasyonları sıfırlandı.")
        return obj("message" to "Aktivasyonlar sıfırlandı.")
    }

    private fun Call.licenseRevoke(): JSONObject {
        val l = lic()
        l.status = "revoked"
        l.revokeReason = str("reason")
        audit("license.revoke", "${l.serial} iptal edildi. ${l.revokeReason}".trim())
        return obj("message" to "Lisans iptal edildi.")
    }

    private fun Call.couponSave(): JSONObject {
        if ((has("code") || !has("id")) && str("code").isEmpty()) fail(422, "Kupon kodu zorunludur.")
        val c = if (has("id")) store.coupons.findOr404("Kupon bulunamadı.") { it.id == body.optInt("id") }
        else Coupon(store.nextId(), "", "percent", 0.0, 0.0, 1).also { store.coupons += it }
        if (has("code")) c.code = str("code").uppercase()
        if (has("discount_type")) c.discountType = str("discount_type")
        if (has("discount_value")) c.discountValue = body.optDouble("discount_value", 0.0)
        if (has("min_order_amount")) c.minOrderAmount = body.optDouble("min_order_amount", 0.0)
        if (has("is_active")) c.isActive = flag("is_active")
        audit("coupon.save", "${c.code} kaydedildi (aktif: ${c.isActive}).")
        return obj("id" to c.id, "message" to "Kupon kaydedildi.")
    }

    private fun Call.couponDelete(): JSONObject {
        val c = store.coupons.findOr404("Kupon bulunamadı.") { it.id == id() }
        store.coupons -= c
        audit("coupon.delete", "${c.code} silindi.")
        return obj("message" to "Kupon silindi.")
    }

    private fun Call.campaigns() = obj("campaigns" to store.campaigns.arr {
        obj("id" to it.id, "name" to it.name, "budget" to money(it.budget), "is_active" to it.isActive)
    })

    private fun Call.campaignSave(): JSONObject {
        if ((has("name") || !has("id")) && str("name").isEmpty()) fail(422, "Kampanya adı zorunludur.")
        val c = if (has("id")) store.campaigns.findOr404("Kampanya bulunamadı.") { it.id == body.optInt("id") }
        else Campaign(store.nextId(), "", 0.0, 1).also { store.campaigns += it }
        if (has("name")) c.name = str("name")
        if (has("budget")) c.budget = body.optDouble("budget", 0.0)
        if (has("is_active")) c.isActive = flag("is_active")
        audit("campaign.save", "${c.name} kaydedildi.")
        return obj("id" to c.id, "message" to "Kampanya kaydedildi.")
    }

    private fun Call.campaignDelete(): JSONObject {
        val c = store.campaigns.findOr404("Kampanya bulunamadı.") { it.id == id() }
        store.campaigns -= c
        audit("campaign.delete", "${c.name} silindi.")
        return obj("message" to "Kampanya silindi.")
    }

    private fun Call.pages() = obj("pages" to store.pages.arr {
        obj("id" to it.id, "title" to it.title, "slug" to it.slug, "content" to it.content, "is_published" to it.isPublished)
    })

    // A blank slug is made from the title.
    private fun Call.pageSave(): JSONObject {
        if ((has("title") || !has("id")) && str("title").isEmpty()) fail(422, "Sayfa başlığı zorunludur.")
        val p = if (has("id")) store.pages.findOr404("Sayfa bulunamadı.") { it.id == body.optInt("id") }
        else Page(store.nextId(), "", "", "", 1).also { store.pages += it }
        if (has("title")) p.title = str("title")
        if (has("slug") || p.slug.isEmpty()) p.slug = slugify(str("slug").ifEmpty { p.title })
        if (has("content")) p.content = str("content")
        if (has("is_published")) p.isPublished = flag("is_published")
        audit("page.save", "${p.title} (/${p.slug}) kaydedildi.")
        return obj("id" to p.id, "message" to "Sayfa kaydedildi.")
    }

    private fun Call.pageDelete(): JSONObject {
        val p = store.pages.findOr404("Sayfa bulunamadı.") { it.id == id() }
        store.pages -= p
        audit("page.delete", "${p.title} silindi.")
        return obj("message" to "Sayfa silindi.")
    }

    // Only the settings' own keys are taken from the body.
    private fun Call.saveSettings(settings: MutableMap<String, String>, action: String, message: String): JSONObject {
        settings.keys.filter { has(it) }.forEach { settings[it] = str(it) }
        audit(action, message)
        return obj("message" to message)
    }

    private fun Call.layoutSave(): JSONObject {
        val order = body.optJSONObject("sort_order") ?: JSONObject()
        val visible = body.optJSONObject("is_visible") ?: JSONObject()
        for (s in store.layout) {
            if (order.has(s.key)) s.sortOrder = order.optInt(s.key, s.sortOrder)
            if (visible.has(s.key)) s.isVisible = flagOf(visible.opt(s.key)) == 1
        }
        audit("layout.save", store.layout.sortedBy { it.sortOrder }.joinToString { it.key + if (it.isVisible) "" else " (gizli)" })
        return obj("message" to "Anasayfa düzeni kaydedildi.", "sections" to layoutJson())
    }

    private fun Call.auditLog() = obj("logs" to store.auditLogs.filter { matches("action", it.action) }.reversed().arr {
        obj("id" to it.id, "action" to it.action, "user_name" to it.userName, "details" to it.details, "created_at" to it.createdAt)
    })

    private fun Call.adminProjects(): JSONObject {
        val q = query["q"].orEmpty().trim()
        val found = store.projects.filter { p ->
            val u = p.userId?.let { store.user(it) }
            listOf(p.name, u?.name.orEmpty(), u?.email.orEmpty()).any { it.contains(q, true) }
        }
        return obj("projects" to found.arr { p ->
            obj("id" to p.id, "name" to p.name, "email" to (p.userId?.let { store.user(it).email } ?: ""))
        })
    }

    private fun Call.projectAssign(): JSONObject {
        val p = store.projects.findOr404("Proje bulunamadı.") { it.id == body.optInt("project_id", -1) }
        val name = required("name", "Ad ve e-posta zorunludur.")
        val email = required("email", "Ad ve e-posta zorunludur.")
        val u = store.users.firstOrNull { it.email.equals(email, true) }
            ?: User(store.nextId(), name, email.lowercase(), newToken(), "customer").also { store.users += it }
        p.userId = u.id
        audit("project.assign", "${p.name} → ${u.name} <${u.email}>")
        return obj("message" to "Proje atandı.")
    }

    private fun Call.adminProject(): JSONObject {
        val p = store.projects.findOr404("Proje bulunamadı.") { it.id == id() }
        val u = p.userId?.let { store.user(it) }
        return obj(
            "project" to obj(
                "id" to p.id, "name" to p.name, "user_name" to u?.name.orEmpty(), "user_email" to u?.email.orEmpty(),
                "project_url" to p.projectUrl, "version" to p.version, "status" to p.status,
            ),
            "requests" to store.requests.filter { it.projectId == p.id }.arr {
                obj("id" to it.id, "type" to it.type, "message" to it.message, "status" to it.status, "admin_reply" to it.adminReply)
            },
        )
    }

    private fun Call.projectUpdate(): JSONObject {
        val p = store.projects.findOr404("Proje bulunamadı.") { it.id == id() }
        if (has("project_url")) p.projectUrl = str("project_url")
        if (has("version")) p.version = str("version")
        if (has("status")) p.status = str("status")
        audit("project.update", "${p.name}: v${p.version}, ${p.status}")
        return obj("message" to "Proje güncellendi.")
    }

    private fun Call.requestReply(): JSONObject {
        val r = store.requests.findOr404("Talep bulunamadı.") { it.id == id() }
        r.status = required("status", "Durum gerekli.")
        r.adminReply = str("admin_reply")
        audit("request.reply", "Talep #${r.id}: ${r.status}")
        return obj("message" to "Talep güncellendi.")
    }

    private fun Call.adminWebmasterCampaigns() = obj("campaigns" to store.webmasterCampaigns.arr { c ->
        obj(
            "id" to c.id, "title" to c.title, "description" to c.description, "type" to c.type, "status" to c.status,
            "entry_count" to store.entries.count { it.campaignId == c.id },
        )
    })

    // A new campaign's slug comes from its title, made unique with its id.
    private fun Call.webmasterSave(): JSONObject {
        val title = required("title", "Başlık zorunludur.")
        val c = if (has("id")) store.webmasterCampaigns.findOr404("Kampanya bulunamadı.") { it.id == body.optInt("id") }
        else {
            val id = store.nextId()
            val slug = slugify(title).let { s -> if (store.webmasterCampaigns.any { it.slug == s }) "$s-$id" else s }
            WebmasterCampaign(id, slug, title, "", "kampanya", "taslak").also { store.webmasterCampaigns += it }
        }
        c.title = title
        c.description = str("description")
        c.type = str("type").ifEmpty { c.type }
        c.status = str("status").ifEmpty { c.status }
        audit("webmaster.save", "${c.title} (${c.type}, ${c.status}) kaydedildi.")
        return obj("id" to c.id, "message" to "Kampanya kaydedildi.")
    }

    private fun Call.adminWebmasterCampaign(): JSONObject {
        val c = store.webmasterCampaigns.findOr404("Kampanya bulunamadı.") { it.id == id() }
        return obj(
            "campaign" to obj("id" to c.id, "title" to c.title, "description" to c.description, "type" to c.type, "status" to c.status),
            "entries" to store.entries.filter { it.campaignId == c.id }.arr {
                obj("id" to it.id, "display_name" to it.name, "phone" to it.phone, "amount" to it.amount, "status" to it.status)
            },
        )
    }

    private fun Call.entryStatus(): JSONObject {
        val e = store.entries.findOr404("Başvuru bulunamadı.") { it.id == id() }
        e.status = required("status", "Durum gerekli.")
        audit("webmaster.entry", "${e.name}: ${e.status}")
        return obj("message" to "Başvuru durumu güncellendi.")
    }

    private fun Call.referralCreate(): JSONObject {
        val code = str("code").uppercase().ifEmpty { "REF" + newToken().take(6).uppercase() }
        if (store.referralCodes.any { it.code == code }) fail(422, "Bu kod zaten var.")
        val limit = body.optInt("usage_limit", 10)
        if (limit < 1) fail(422, "Kullanım sınırı en az 1 olmalı.")
        val c = ReferralCode(store.nextId(), code, null, "standart", 0, 50.0, limit).also { store.referralCodes += it }
        audit("referral.create", "${c.code} (en çok ${c.maxUses} kullanım)")
        return obj("id" to c.id, "code" to c.code, "message" to "Referans kodu oluşturuldu.")
    }

    private fun Call.referralDetail(): JSONObject {
        val c = store.referralCodes.findOr404("Kod bulunamadı.") { it.id == id() }
        return obj("code" to codeJson(c), "uses" to store.referralUses.filter { it.codeId == c.id }.arr {
            obj("id" to it.id, "user_name" to it.referredName, "used_at" to it.usedAt)
        })
    }

    private fun Call.session() = store.chatSessions.findOr404("Sohbet bulunamadı.") { it.id == id() }

    private fun Call.chatSessions() = obj("sessions" to store.chatSessions.filter { matches("status", it.status) }.arr { s ->
        val messages = store.chatMessages.filter { it.sessionId == s.id }
        val u = s.userId?.let { store.user(it) }
        obj(
            "id" to s.id, "visitor_name" to (u?.name ?: s.guestName), "visitor_email" to (u?.email ?: s.guestEmail),
            "status" to s.status, "admin_unread" to messages.count { it.senderRole == "customer" && it.readByAdmin == 0 },
            "ai_count" to s.aiCount, "ai_handover" to s.aiHandover, "last_message" to (messages.lastOrNull()?.message ?: ""),
        )
    })

    // Opening a session marks the customer's messages read. A guest session has a null user_id.
    private fun Call.chatSession(): JSONObject {
        val s = session()
        val messages = store.chatMessages.filter { it.sessionId == s.id }
        messages.filter { it.senderRole == "customer" }.forEach { it.readByAdmin = 1 }
        return obj(
            "session" to obj(
                "id" to s.id, "status" to s.status, "user_id" to s.userId,
                "account_name" to (s.userId?.let { store.user(it).name } ?: ""), "guest_name" to s.guestName,
            ),
            "messages" to messages.arr(::messageJson),
            "quick_replies" to store.quickReplies.arr { obj("id" to it.id, "title" to it.title, "message" to it.message) },
        )
    }

    private fun Call.chatReply(): JSONObject {
        val s = session()
        val text = str("message")
        val status = str("status")
        if (text.isEmpty() && status.isEmpty()) fail(422, "Mesaj veya durum gerekli.")
        if (text.isNotEmpty()) store.chatMessages += ChatMessage(store.nextId(), s.id, "admin", text)
        if (status.isNotEmpty()) s.status = status
        audit("chat.reply", "Sohbet #${s.id} (${s.status}): $text".trim())
        return obj("message" to "Gönderildi.")
    }

    companion object {
        const val ADMIN_EMAIL = "admin@landanex.test"
        const val ADMIN_PASSWORD = "admin12345"
        const val CUSTOMER_EMAIL = "musteri@landanex.test"
        const val CUSTOMER_PASSWORD = "musteri12345"

        private val PAID = setOf("paid", "shipped", "completed")

        private fun fail(status: Int, message: String): Nothing = throw Refusal(status, message)

        /** 1 for true, a non-zero number, "1" or "true"; otherwise 0. */
        private fun flagOf(v: Any?) = when (v) {
            is Boolean -> if (v) 1 else 0
            is Number -> if (v.toInt() != 0) 1 else 0
            else -> if (v == "1" || v == "true") 1 else 0
        }
    }
}
