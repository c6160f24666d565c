package com.elrirex.mes.ui.screens

// Default content type for list items: none.
private object NullContentType : (Any) -> Nothing? {
  /**
   * Every item gets the same null type, so all items share one type.
   */
  override fun invoke(it: Any): Nothing? = null
}
