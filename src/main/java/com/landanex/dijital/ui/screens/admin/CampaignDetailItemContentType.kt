package com.landanex.dijital.ui.screens.admin

import org.json.JSONObject

// Resolves the content type of the entry at a given index.
class CampaignDetailItemContentType(
    internal val contentType: (JSONObject) -> Any?,
    internal val items: List<JSONObject>,
) : (Int) -> Any? {

    /**
     * Same lookup as the key resolver; index must lie within items, or get throws.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
