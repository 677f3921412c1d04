/*
 * Collects the app's route strings, plus builders that fill a route's placeholders with values.
 * The NavHost in MainActivity registers the same patterns as string literals, so a pattern changed
 * here must also change there, and each builder's output must fit its pattern's shape.
 */
package com.landanex.dijital

import android.net.Uri

/** Navigasyon yolları. */
object Routes {
    // --- Son kullanıcı ---
    const val HOME = "home"
    const val CART = "cart"
    const val CHAT = "chat"
    const val ACCOUNT = "account"
    const val REFERRAL = "referral"

    // --- Hizmetler ---
    const val HOSTING = "hosting"
    const val DOMAIN = "domain"
    const val APPS = "apps"
    const val SHOWCASE = "showcase"

    // --- Sunum & İçerik ---
    const val CONTACT = "contact"
    const val DOWNLOADS = "downloads"

    /**
     * This is the pattern that category() fills; its two placeholders become the title and slugs
     * arguments.
     */
    const val CATEGORY = "category/{title}/{slugs}"
    const val PROJECT_DETAIL = "project/{id}"
    const val WEBMASTER_CAMPAIGNS = "webmaster-campaigns"
    const val WEBMASTER_CAMPAIGN_DETAIL = "webmaster-campaign/{slug}"
    const val SHOWCASE_DETAIL = "showcase/{slug}"

    // --- Giriş ---
    const val LOGIN = "login"

    // --- Yönetim ---
    const val ADMIN_HOME = "admin"
    const val ADMIN_DASHBOARD = "admin/dashboard"
    const val ADMIN_ORDERS = "admin/orders"
    const val ADMIN_CUSTOMERS = "admin/customers"
    const val ADMIN_REFERRALS = "admin/referrals"
    const val ADMIN_REFERRAL_DETAIL = "admin/referral/{id}"
    const val ADMIN_LIVE_CHAT = "admin/canli-destek"
    const val ADMIN_LIVE_CHAT_DETAIL = "admin/canli-destek/{id}"
    const val ADMIN_WEBMASTER_CAMPAIGNS = "admin/webmaster-campaigns"
    const val ADMIN_WEBMASTER_CAMPAIGN_DETAIL = "admin/webmaster-campaign/{id}"
    const val ADMIN_PROJECTS = "admin/projects"
    const val ADMIN_PROJECT_DETAIL = "admin/project/{id}"
    const val ADMIN_DOMAIN_ORDERS = "admin/domain-orders"
    const val ADMIN_COUPONS = "admin/coupons"
    const val ADMIN_CAMPAIGNS = "admin/campaigns"
    const val ADMIN_LICENSES = "admin/licenses"
    const val ADMIN_PAGES = "admin/pages"
    const val ADMIN_BILLING = "admin/odeme-ayarlari"
    const val ADMIN_SEO = "admin/seo"
    const val ADMIN_LAYOUT = "admin/layout"
    const val ADMIN_AUDIT = "admin/audit"

    /**
     * slugsCsv carries several slugs in one path segment, e.g. category("Web", "a,b") gives
     * "category/Web/a,b". The title is encoded, so a slash, "?" or "#" in it stays in its segment.
     */
    fun category(title: String, slugsCsv: String) = "category/${Uri.encode(title)}/$slugsCsv"
    /**
     * For example, projectDetail(42) gives "project/42", and the NavHost parses the id back with
     * toIntOrNull.
     */
    fun projectDetail(id: Int) = "project/$id"
    fun adminProjectDetail(id: Int) = "admin/project/$id"
    /**
     * The slug is inserted as given, unlike the title in category().
     */
    fun webmasterCampaignDetail(slug: String) = "webmaster-campaign/$slug"
    fun showcaseDetail(slug: String) = "showcase/$slug"
    fun adminWebmasterCampaignDetail(id: Int) = "admin/webmaster-campaign/$id"
    fun adminReferralDetail(id: Int) = "admin/referral/$id"
    /**
     * This builds concrete paths for ADMIN_LIVE_CHAT_DETAIL. The floating-button filter in
     * MainActivity compares against the pattern, not against these paths.
     */
    fun adminLiveChatDetail(id: Int) = "admin/canli-destek/$id"
}
