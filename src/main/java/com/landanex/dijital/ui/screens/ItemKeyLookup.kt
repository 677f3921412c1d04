/*
 * Turns an index into a key by passing items[index] to key.
 */
package com.landanex.dijital.ui.screens

class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key.invoke(items[index])
}
