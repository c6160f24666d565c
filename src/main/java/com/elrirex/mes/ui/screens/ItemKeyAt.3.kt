package com.elrirex.mes.ui.screens

private class ItemKeyAt(
  private val key: (Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any {
  /**
   * The index must lie within items. The key comes from the entry itself, not its position.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
