package com.elrirex.mes.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.elrirex.mes.ui.components.onIo

internal suspend fun handleTanshanFile(
    context: Context,
    uri: Uri,
    uploadErrorState: MutableState<String>,
    pendingFileState: MutableState<Triple<ByteArray, String, String>?>,
    pendingNameState: MutableState<String>,
    archiveNoState: MutableState<String>,
    productNameState: MutableState<String>,
    modelState: MutableState<String>,
    customerNameState: MutableState<String>,
    statusState: MutableState<String>,
    remarkState: MutableState<String>,
    showUploadState: MutableState<Boolean>
) {
    // Reading runs through onIo. A null result sets the error and returns, leaving the pending
    // file and form fields untouched.
    val file = onIo { context.readUri(uri) }
    if (file == null) {
        uploadErrorState.value = "无法读取所选文件"
        return
    }
    pendingFileState.value = file
    pendingNameState.value = file.second
    // Archive number defaults to the file name without its extension
    archiveNoState.value = file.second.substringBeforeLast('.').ifBlank { file.second }
    // For example, "A12.xml" gives "A12" and "a.b.xml" gives "a.b". ".xml" has an empty stem, so
    // the whole name is kept.
    // Reset so values from an earlier record do not carry into this upload.
    productNameState.value = ""
    modelState.value = ""
    customerNameState.value = ""
    statusState.value = "待检"
    remarkState.value = ""
    // Shown only after the pending file and every field are set.
    showUploadState.value = true
}
