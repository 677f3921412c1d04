/*
 * Turns an index into a content type by passing items[index] to contentType.
 */
package com.landanex.dijital.ui.screens

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
