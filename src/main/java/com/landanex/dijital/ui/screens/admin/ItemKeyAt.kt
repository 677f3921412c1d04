/*
 * Maps a list index to a key by applying key to items[index].
 */
package com.landanex.dijital.ui.screens.admin

import org.json.JSONObject

class ItemKeyAt(
  private val key: (JSONObject) -> Any?,
  private val items: List<JSONObject>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
