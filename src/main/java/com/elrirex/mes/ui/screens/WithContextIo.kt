package com.elrirex.mes.ui.screens

import com.elrirex.mes.ui.components.onIo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程执行阻塞调用，结果或异常装进 Result（协程取消照常抛出），
 * 在主线程交还：调用方接着就提示（Toast 要在主线程）或改界面。
 */
suspend fun <T> withContextIo(block: () -> T): Result<T> {
    val result = try {
        Result.success(onIo(block))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
    return withContext(Dispatchers.Main) { result }
}
