/*
 * Turns a list of picked Uris into in-memory uploads: inside onIo each Uri is read to bytes and
 * paired with a file name and MIME type, and the resulting list is then passed to uploadFiles with
 * the shared busy state, scope, shipment id and api.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.onIo
import kotlinx.coroutines.CoroutineScope

internal class PickLauncherUploadAction(
    private val uris: List<Uri>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val id: Int,
    private val api: ApiController,
) {

    suspend operator fun invoke() {
        val files = onIo {
            // A Uri whose stream cannot be opened is dropped, so files can be shorter than uris or
            // empty.
            uris.mapNotNull { uri ->
                context.contentResolver.openInputStream(uri)?.use {
                    val bytes = it.readBytes()
                    val upType = context.contentResolver.getType(uri) ?: "image/jpeg"
                    val upName = uri.lastPathSegment?.substringAfterLast('/')?.ifBlank { null } ?: "upload.jpg"
                    Triple(bytes, upName, upType)
                }
            }
        }
        uploadFiles(context, scope, busy, id, api, files)
    }

}
