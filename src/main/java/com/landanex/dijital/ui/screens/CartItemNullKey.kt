/*
 * Supplies a key function that ignores its argument and always returns null.
 */
package com.landanex.dijital.ui.screens

object CartItemNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
