/*
 * Maps a list position to the key that the key function computes for that JSON item.
 */
package com.landanex.dijital.ui.screens

import org.json.JSONObject

class CartItemKey(
    private val key: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
