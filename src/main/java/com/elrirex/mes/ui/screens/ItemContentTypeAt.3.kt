package com.elrirex.mes.ui.screens

private class ItemContentTypeAt(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  /**
   * The index must lie within items. A null result from contentType is returned unchanged.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
