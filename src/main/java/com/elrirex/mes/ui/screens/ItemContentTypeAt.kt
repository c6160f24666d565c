/*
 * Turns an item-based contentType function into an index-based one by reading items[index].
 */
package com.elrirex.mes.ui.screens

/** 按下标取出 item 并求其 contentType。 */
private class ItemContentTypeAt<T>(
  private val contentType: (Any?) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
