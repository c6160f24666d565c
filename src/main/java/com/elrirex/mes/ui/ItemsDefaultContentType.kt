package com.elrirex.mes.ui

// items() 的默认 contentType：任意元素都返回 null
val itemsDefaultContentType: (Any?) -> Nothing? = { null }
