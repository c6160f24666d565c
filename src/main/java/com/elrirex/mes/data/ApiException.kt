package com.elrirex.mes.data

/** 接口调用失败或网络失败 */
class ApiException(message: String) : Exception(message)
