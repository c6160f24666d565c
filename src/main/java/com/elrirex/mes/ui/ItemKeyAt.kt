package com.elrirex.mes.ui

// 把按元素取 key 的函数转成按下标取 key
fun <T> itemKeyAt(key: (T) -> Any, items: List<T>): (Int) -> Any = { index -> key(items[index]) }
