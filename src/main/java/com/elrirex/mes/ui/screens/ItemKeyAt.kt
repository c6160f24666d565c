/*
 * Turns an item-based key function into an index-based one; out-of-range indexes throw.
 */
package com.elrirex.mes.ui.screens

/** 按下标取出 item 并求其 key。 */
private class ItemKeyAt<T>(
  private val key: (Any?) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
