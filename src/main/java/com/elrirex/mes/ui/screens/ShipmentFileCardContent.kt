/*
 * Lays out one attachment row inside a shipment card: the file name, a line with type, uploader
 * and timestamp, and a delete button. Deletion launches in the given coroutine scope, runs
 * deleteFileRequest inside onIo, and reports the outcome with a short toast. On success it asks
 * the ApiController to refresh.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.redAlert
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun ColumnScope.ShipmentFileCardContent(file: JSONObject, scope: CoroutineScope, id: Int, context: Context, api: ApiController) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            // A blank name falls back to a generic attachment label.
            Text(
                file.s("original_name").ifBlank { "附件" },
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Only video and license get their own labels; any other or empty file_type is shown
            // as a photo.
            val typeLabel = when (file.s("file_type")) {
                "video" -> "视频"
                "license" -> "证件"
                else -> "照片"
            }
            Text(
                "${typeLabel} · ${file.s("uploader_name")} · ${file.s("created_at")}",
                color = grayMuted,
                fontSize = 11.sp
            )
        }
        IconButton(onClick = {
            scope.launch {
                // runCatching routes any exception from the request to the failure branch, which
                // toasts its readable text.
                runCatching { onIo { deleteFileRequest(id, file) } }
                    .onFailure { context.toastShort(it.readable()) }
                    .onSuccess {
                        context.toastShort("附件已删除")
                        // Refresh runs only after a successful delete, so a failed request leaves
                        // the shown data untouched.
                        api.refresh()
                    }
            }
        }) {
            Icon(Icons.Default.Delete, "删除", tint = redAlert, modifier = Modifier.size(16.dp))
        }
    }
}
