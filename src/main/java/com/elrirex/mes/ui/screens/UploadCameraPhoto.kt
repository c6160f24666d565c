/*
 * Reads a captured photo's bytes, name and type from its URI through onIo, then passes that single
 * file to upload with the category, record id, scope and state it was given.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.toastShort
import kotlinx.coroutines.CoroutineScope

suspend fun uploadCameraPhoto(
    context: Context,
    category: String,
    uri: Uri,
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    uploadCategory: MutableState<String>,
    id: Int,
    reload: MutableIntState
) {
    val file = onIo { context.readUri(uri) }

    // readUri returns null on any read failure, so in that case no upload starts and only a retry
    // toast appears.
    if (file == null) {
        context.toastShort("读取照片失败，请重试")
    } else {
        upload(context, scope, uploading, uploadCategory, id, reload, category, listOf(file))
    }
}
