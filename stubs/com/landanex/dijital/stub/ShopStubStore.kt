// A small in-process stand-in for the shop's JSON HTTP API, for the start and the tests: this file
// holds its in-memory data and the seed. Written from the app's callers (ApiClient and the
// screens); it is not the real server.
package com.landanex.dijital.stub

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Keeps the fake server's records as plain data classes in mutable lists and maps, and seeds them
 * once when a ShopStubStore is constructed. Records point at each other only by integer id: orders
 * and domain registrations hold user ids, product files and cart lines hold product ids, and
 * project files and requests hold project ids. The seed therefore builds each parent first and
 * reads its id back from the created object. Timestamps are strings in the yyyy-MM-dd HH:mm:ss
 * form. now() stamps the local clock when a record is built without a time, while several seeded
 * records pass a fixed string so their dates are the same on every run.
 */
fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

data class User(
    val id: Int, val name: String, val email: String, val password: String, val role: String,
    val createdAt: String = now(),
)
data class Category(val slug: String, val name: String)
data class Product(
    val id: Int, val category: String, val name: String, val price: Double, val billingPeriod: String,
    val description: String, val features: String, val featured: Boolean = false, val tld: String? = null,
)
data class ProductFile(val id: Int, val productId: Int, val fileType: String, val version: String)
data class CartLine(
    val key: String, val productId: Int, val name: String, val price: Double, var qty: Int, val domainName: String?,
)
data class Order(
    val id: Int, val userId: Int, val total: Double, var status: String, val address: String, val phone: String,
    val lines: List<CartLine>, val createdAt: String = now(),
)
data class DomainRegistration(
    val id: Int, val userId: Int, val domain: String, val contact: String, var status: String = "pending",
    var notes: String = "",
)
data class Project(
    val id: Int, var userId: Int?, val name: String, var status: String, var progress: Int, var projectUrl: String,
    var version: String,
)
data class ProjectFile(val id: Int, val projectId: Int, val name: String, var purchased: Boolean = false)
data class ProjectRequest(
    val id: Int, val projectId: Int, val type: String, val message: String, var status: String = "acik",
    var adminReply: String = "", val fileId: Int? = null, val createdAt: String = now(),
)
data class WebmasterCampaign(
    val id: Int, val slug: String, var title: String, var description: String, var type: String, var status: String,
    val artType: String = "web", val budgetLabel: String = "",
)
data class CampaignEntry(
    val id: Int, val campaignId: Int, val userId: Int, val name: String, val email: String, val phone: String,
    val amount: Double?, val message: String, var status: String = "bekliyor",
)
data class Showcase(
    val slug: String, val name: String, val summary: String, val testimonial: String, val clientName: String,
)
data class ReferralCode(
    val id: Int, val code: String, val userId: Int?, val type: String, val commissionPercent: Int,
    val fixedBonus: Double, val maxUses: Int, var status: String = "aktif",
)
data class ReferralUse(
    val id: Int, val codeId: Int, val referredName: String, val commission: Double, var status: String,
    val usedAt: String,
)
data class ChatSession(
    val id: Int, val userId: Int?, val guestName: String = "", val guestEmail: String = "",
    var status: String = "acik", val aiCount: Int = 0, val aiHandover: Int = 0,
)
data class ChatMessage(
    val id: Int, val sessionId: Int, val senderRole: String, val message: String, var readByAdmin: Int = 0,
    val createdAt: String = now(),
)
data class QuickReply(val id: Int, val title: String, val message: String)
data class License(
    val id: Int, val productName: String, val customerEmail: String, val type: String, val maxActivations: Int,
    val serial: String, var status: String = "active", var revokeReason: String = "",
)
data class Activation(
    val id: Int, val licenseId: Int, val deviceLabel: String, val fingerprint: String, val activatedAt: String,
)
data class Coupon(
    val id: Int, var code: String, var discountType: String, var discountValue: Double, var minOrderAmount: Double,
    var isActive: Int, var usedCount: Int = 0,
)
data class Campaign(val id: Int, var name: String, var budget: Double, var isActive: Int)
data class Page(val id: Int, var title: String, var slug: String, var content: String, var isPublished: Int)
data class LayoutSection(val key: String, val label: String, var sortOrder: Int, var isVisible: Boolean)
data class AuditLog(
    val id: Int, val action: String, val userName: String, val details: String, val createdAt: String = now(),
)
data class ContactMessage(
    val id: Int, val name: String, val email: String, val message: String, val createdAt: String = now(),
)

/**
 * The stand-in's data, public so that tests can read it and change it directly (e.g. mark a
 * project file purchased). Every record takes its id from one counter, so ids are unique across
 * kinds; find seeded records by their fields, not by a fixed id. The server reads and writes this
 * under synchronized(store).
 */
class ShopStubStore {
    private var lastId = 0
    fun nextId() = ++lastId

    val users = mutableListOf<User>()
    val tokens = mutableMapOf<String, Int>()
    val categories = mutableListOf(
        Category("web-hosting", "Web Hosting"),
        Category("alan-adi", "Alan Adı"),
        Category("web-sitesi", "Web Sitesi"),
        Category("masaustu-uygulama", "Masaüstü Uygulama"),
        Category("mobil-uygulama", "Mobil Uygulama"),
    )
    val products = mutableListOf<Product>()
    val productFiles = mutableListOf<ProductFile>()
    val carts = mutableMapOf<Int, MutableList<CartLine>>()
    val orders = mutableListOf<Order>()
    val domains = mutableListOf<DomainRegistration>()
    val projects = mutableListOf<Project>()
    val projectFiles = mutableListOf<ProjectFile>()
    val requests = mutableListOf<ProjectRequest>()
    val downloadLinks = mutableMapOf<String, String>()
    val webmasterCampaigns = mutableListOf<WebmasterCampaign>()
    val entries = mutableListOf<CampaignEntry>()
    val showcases = mutableListOf<Showcase>()
    val referralCodes = mutableListOf<ReferralCode>()
    val referralUses = mutableListOf<ReferralUse>()
    val chatSessions = mutableListOf<ChatSession>()
    val chatMessages = mutableListOf<ChatMessage>()
    val quickReplies = mutableListOf<QuickReply>()
    val licenses = mutableListOf<License>()
    val activations = mutableListOf<Activation>()
    val coupons = mutableListOf<Coupon>()
    val campaigns = mutableListOf<Campaign>()
    val pages = mutableListOf<Page>()
    val layout = mutableListOf<LayoutSection>()
    val auditLogs = mutableListOf<AuditLog>()
    val contactMessages = mutableListOf<ContactMessage>()
    val seo = mutableMapOf(
        "site_name" to "LandaNex Dijital",
        "default_meta_description" to "Hosting, alan adı ve yazılım hizmetleri.",
        "google_analytics_id" to "G-TEST0001",
        "twitter_handle" to "@landanex",
    )
    val billing = mutableMapOf(
        "bank_name" to "Örnek Katılım Bankası",
        "bank_account_holder" to "LandaNex Dijital Ltd. Şti.",
        "bank_iban" to "TR00 0000 0000 0000 0000 0000 00",
        "invoice_company_name" to "LandaNex Dijital Ltd. Şti.",
        "invoice_tax_office" to "Merkez",
        "invoice_tax_number" to "1234567890",
        "invoice_address" to "Örnek Mah. Deneme Cad. No:1",
        "invoice_email" to "fatura@landanex.test",
        "invoice_footer_note" to "Ödemenizi sipariş numarası ile yapınız.",
    )

    fun user(id: Int) = users.first { it.id == id }

    /** A domain is free unless a registration of it has the status "registered". */
    fun isDomainFree(domain: String) = domains.none { it.domain.equals(domain, true) && it.status == "registered" }

    init {
        val admin = User(nextId(), "Site Yöneticisi", ShopStubServer.ADMIN_EMAIL, ShopStubServer.ADMIN_PASSWORD, "admin")
        val customer = User(nextId(), "Deniz Yılmaz", ShopStubServer.CUSTOMER_EMAIL, ShopStubServer.CUSTOMER_PASSWORD, "customer")
        val other = User(nextId(), "Ayşe Kaya", "ayse@landanex.test", "ayse12345", "customer", "2024-05-21 11:05:00")
        users += listOf(admin, customer, other)

        fun product(
            cat: String, name: String, price: Double, period: String, desc: String, features: String,
            featured: Boolean = false, tld: String? = null,
        ) = Product(nextId(), cat, name, price, period, desc, features, featured, tld).also { products += it }
        val starter = product("web-hosting", "Başlangıç Hosting", 49.9, "monthly", "Küçük siteler için.", "5 GB SSD\nÜcretsiz SSL", true)
        product("web-hosting", "Profesyonel Hosting", 99.9, "monthly", "Büyüyen siteler için.", "25 GB SSD\nGünlük yedek")
        product("web-hosting", "Kurumsal Hosting", 999.0, "yearly", "Yüksek trafik için.", "100 GB NVMe\nSınırsız site", true)
        product("alan-adi", ".com Alan Adı", 349.9, "yearly", ".com alan adı kaydı.", "DNS yönetimi\nWhois gizliliği", tld = "com")
        product("alan-adi", ".net Alan Adı", 299.9, "yearly", ".net alan adı kaydı.", "DNS yönetimi", tld = "net")
        product("alan-adi", ".com.tr Alan Adı", 199.9, "yearly", ".com.tr alan adı kaydı.", "DNS yönetimi", tld = "com.tr")
        product("web-sitesi", "Kurumsal Web Sitesi", 14999.0, "one_time", "Özel tasarım site.", "Yönetim paneli\nMobil uyumlu", true)
        product("web-sitesi", "E-Ticaret Sitesi", 29999.0, "one_time", "Ödeme altyapılı mağaza.", "Sanal POS\nStok takibi")
        val accounting = product("masaustu-uygulama", "Ön Muhasebe Programı", 2499.0, "one_time", "Masaüstü için.", "Cari hesap\nFatura")
        product("mobil-uygulama", "Randevu Uygulaması", 999.0, "one_time", "Mobil randevu uygulaması.", "Bildirimler\nTakvim")
        productFiles += ProductFile(nextId(), accounting.id, "exe", "2.1.0")
        productFiles += ProductFile(nextId(), accounting.id, "zip", "2.1.0")

        // The customer's completed order makes the accounting program a download.
        val bought = CartLine("p${accounting.id}", accounting.id, accounting.name, accounting.price, 1, null)
        orders += Order(nextId(), customer.id, accounting.price, "completed", "Örnek Mah. 1", "05550000000", listOf(bought))
        val hosting = CartLine("p${starter.id}", starter.id, starter.name, starter.price, 1, null)
        orders += Order(nextId(), other.id, starter.price, "pending", "Deneme Sok. 2", "05551111111", listOf(hosting))
        domains += DomainRegistration(nextId(), customer.id, "ornek.com", "${customer.email} / 05550000000", "registered")
        domains += DomainRegistration(nextId(), other.id, "ayse-kaya.net", "${other.email} / 05551111111")

        val site = Project(nextId(), customer.id, "Kurumsal Site Projesi", "gelistiriliyor", 60, "https://ornek.com", "1.2")
        projects += site
        projects += Project(nextId(), null, "Stok Takip Uygulaması", "gelistiriliyor", 20, "", "0.9")
        projectFiles += ProjectFile(nextId(), site.id, "Yönetim Paneli (Mobil)", purchased = true)
        projectFiles += ProjectFile(nextId(), site.id, "Masaüstü Yönetim Aracı")
        requests += ProjectRequest(nextId(), site.id, "revizyon", "Ana sayfadaki görseller değişsin.", "inceleniyor")

        fun campaign(slug: String, title: String, desc: String, type: String, status: String, art: String, budget: String) =
            WebmasterCampaign(nextId(), slug, title, desc, type, status, art, budget).also { webmasterCampaigns += it }
        campaign("kurumsal-site-yenileme", "Kurumsal Site Yenileme", "Üyelere özel yenileme indirimi.", "kampanya", "aktif", "web", "15.000 ₺")
        val tender = campaign("mobil-ihale", "Mobil Uygulama İhalesi", "Teklif toplanıyor.", "ihale", "aktif", "mobil", "50.000 ₺")
        campaign("logo-yarismasi", "Logo Yarışması", "Yeni logomuzu tasarlayın.", "kampanya", "kapandi", "grafik", "5.000 ₺")
        campaign("taslak-kampanya", "Taslak Kampanya", "Henüz yayında değil.", "kampanya", "taslak", "web", "")
        entries += CampaignEntry(nextId(), tender.id, other.id, other.name, other.email, "05551111111", 42000.0, "")

        showcases += Showcase("kafe-zinciri", "Kafe Zinciri Sipariş Sistemi", "Şubeler için tek panel.", "İşimiz hızlandı.", "Mert Aydın")
        showcases += Showcase("hukuk-burosu", "Hukuk Bürosu Web Sitesi", "Randevu formlu kurumsal site.", "", "")

        val code = ReferralCode(nextId(), "DENIZ50", customer.id, "standart", 0, 50.0, 10).also { referralCodes += it }
        referralCodes += ReferralCode(nextId(), "KAMPANYA25", null, "standart", 0, 25.0, 25)
        referralUses += ReferralUse(nextId(), code.id, other.name, 50.0, "bekliyor", "2024-05-21 11:05:00")
        referralUses += ReferralUse(nextId(), code.id, "Mehmet Demir", 50.0, "odendi", "2024-04-02 09:40:00")

        val chat = ChatSession(nextId(), customer.id).also { chatSessions += it }
        chatMessages += ChatMessage(nextId(), chat.id, "customer", "Merhaba, hosting paketim hakkında bilgi alabilir miyim?", 1)
        chatMessages += ChatMessage(nextId(), chat.id, "admin", "Merhaba, size nasıl yardımcı olabiliriz?")
        val guest = ChatSession(nextId(), null, "Ziyaretçi Can", "can@example.com", "beklemede", aiCount = 2, aiHandover = 1)
        chatSessions += guest
        chatMessages += ChatMessage(nextId(), guest.id, "customer", "Alan adı transferi yapıyor musunuz?")
        quickReplies += QuickReply(nextId(), "Selamlama", "Merhaba, size nasıl yardımcı olabilirim?")
        quickReplies += QuickReply(nextId(), "Bekleme", "Kısa süre içinde dönüş yapacağız.")
        quickReplies += QuickReply(nextId(), "Teşekkür", "Bizi tercih ettiğiniz için teşekkür ederiz.")

        val license = License(nextId(), accounting.name, customer.email, "desktop", 3, "LNX-4F2A-9C1B").also { licenses += it }
        licenses += License(nextId(), "Randevu Uygulaması", other.email, "mobile", 1, "LNX-77D0-1E5A", "revoked")
        activations += Activation(nextId(), license.id, "Ofis Bilgisayarı", "a1b2c3d4", "2024-06-02 09:15:00")

        coupons += Coupon(nextId(), "HOSGELDIN10", "percent", 10.0, 0.0, 1, 3)
        coupons += Coupon(nextId(), "YAZ50", "fixed", 50.0, 500.0, 0)
        campaigns += Campaign(nextId(), "Yaz İndirimi", 5000.0, 1)
        campaigns += Campaign(nextId(), "Kara Cuma", 10000.0, 0)
        pages += Page(nextId(), "Hakkımızda", "hakkimizda", "Biz kimiz?", 1)
        pages += Page(nextId(), "Gizlilik Politikası", "gizlilik", "Verileriniz güvende.", 1)
        pages += Page(nextId(), "Sıkça Sorulan Sorular", "sss", "Hazırlanıyor.", 0)
        layout += LayoutSection("hero", "Karşılama Alanı", 1, true)
        layout += LayoutSection("categories", "Hizmet Kategorileri", 2, true)
        layout += LayoutSection("featured", "Öne Çıkan Hizmetler", 3, true)
        layout += LayoutSection("showcase", "Vaka Çalışmaları", 4, false)
        layout += LayoutSection("contact", "İletişim", 5, true)
        auditLogs += AuditLog(nextId(), "seo.save", admin.name, "SEO ayarları kaydedildi.", "2024-06-01 08:00:00")
    }
}
