package com.elrirex.mes.ui.components

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.elrirex.mes.data.Api
import com.elrirex.mes.util.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程执行阻塞调用（异常照常抛出，由调用方 runCatching） */
suspend fun <T> onIo(block: () -> T): T = withContext(Dispatchers.IO) { block() }

/** 给用户看的错误文字 */
fun Throwable.readable(): String = message?.takeIf { it.isNotBlank() } ?: javaClass.simpleName

@JvmName("readableOf")
fun readable(t: Throwable): String = t.readable()

fun Context.toastShort(msg: String) = toast(this, msg)

@JvmName("toastShortOn")
fun toastShort(context: Context, msg: String) = toast(context, msg)

/**
 * GET path with params on IO; reloads when path, params or refreshKey change, or on refresh().
 */
@Composable
fun rememberApi(path: String, params: Map<String, Any?> = emptyMap(), refreshKey: Any? = null): ApiController {
    var state by remember(path) { mutableStateOf(ApiState()) }
    var reloads by remember { mutableIntStateOf(0) }
    val refresh = remember { { reloads += 1 } }
    LaunchedEffect(path, params, refreshKey, reloads) {
        state = state.copy(loading = true, error = null)
        state = try {
            ApiState(loading = false, data = onIo { Api.get(path, params) })
        } catch (e: Exception) {
            ApiState(loading = false, error = e.readable())
        }
    }
    return ApiController(state, refresh, refreshKey to reloads)
}
