package com.landanex.dijital.ui.screens.admin

import org.json.JSONObject

// Resolves the list key of the entry at a given index.
class CampaignDetailItemKey(
    internal val key: Function1<JSONObject, Any>,
    internal val items: List<JSONObject>,
) : Function1<Int, Any> {

    /**
     * index must lie within items, or get throws; returned keys should be unique.
     */
    override operator fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
