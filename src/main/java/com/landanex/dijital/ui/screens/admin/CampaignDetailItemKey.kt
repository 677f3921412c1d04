package com.landanex.dijital.ui.screens.admin

import org.json.JSONObject

// Resolves the list key of the entry at a given index.
class CampaignDetailItemKey(
    internal val key: (JSONObject) -> Any,
    internal val items: List<JSONObject>,
) : (Int) -> Any {

    /**
     * index must lie within items, or get throws; returned keys should be unique.
     */
    override operator fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
