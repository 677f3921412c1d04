package com.landanex.dijital.ui.screens.admin

import org.json.JSONObject

// Default content type: no content type for any entry.
object CampaignDetailNoContentType : (JSONObject) -> Any? {
    /**
     * Null for every entry puts all rows in one content type.
     */
    override fun invoke(entry: JSONObject): Any? {
        return null
    }
}
