/*
 * A function object that ignores its argument and always returns null.
 */
package com.landanex.dijital.ui.screens.admin

object NoItemKey : (Any?) -> Nothing? {
  override fun invoke(value: Any?): Nothing? = null
}
