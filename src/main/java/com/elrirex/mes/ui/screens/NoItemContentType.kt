package com.elrirex.mes.ui.screens

/** 懒列表 items 的默认 contentType：任意项都返回 null。 */
private class NoItemContentType : (Any?) -> Nothing? {
  /**
   * Returning null for every item gives all items the same content type.
   */
  override fun invoke(value: Any?): Nothing? = null
}
