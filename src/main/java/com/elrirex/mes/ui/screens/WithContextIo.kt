package com.elrirex.mes.ui.screens

import com.elrirex.mes.ui.components.onIo

/** 在 IO 线程执行阻塞调用，结果或异常装进 Result。 */
suspend fun <T> withContextIo(block: () -> T): Result<T> = runCatching { onIo(block) }
