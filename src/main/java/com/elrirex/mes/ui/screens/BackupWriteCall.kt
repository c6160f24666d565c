/*
 * Fetches backup bytes for the selected table names and writes them to the chosen Uri, returning
 * the byte count.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.Api
import org.json.JSONArray
import org.json.JSONObject

internal class BackupWriteCall(
    private val context: Context,
    private val uri: Uri,
    private val selected: MutableState<Set<String>>
) : () -> Int {
    override fun invoke(): Int {
        val data = Api.postBytes(
            "data_tools/backup",
            JSONObject().put("tables", JSONArray(selected.value.toList()))
        )
        // A null stream becomes an exception, which backupTables shows as the error text.
        val out = context.contentResolver.openOutputStream(uri)
            ?: throw RuntimeException("无法写入所选位置")
        out.use { it.write(data) }
        return data.size
    }
}
