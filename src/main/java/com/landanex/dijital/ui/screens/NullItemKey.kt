/*
 * A key function that ignores its item and always returns null.
 */
package com.landanex.dijital.ui.screens

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
