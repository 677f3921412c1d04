/*
 * Turns a per-object content-type function into an index-based one by applying it to items[index].
 */
package com.landanex.dijital.ui.screens.admin

import org.json.JSONObject

class ItemContentTypeAt(
  private val contentType: (JSONObject) -> Any?,
  private val items: List<JSONObject>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
