package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.i
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import org.json.JSONObject

suspend fun deleteInspectionFile(
    id: Int,
    fileTarget: JSONObject,
    context: Context,
    reload: MutableIntState
) {
    runCatching {
        onIo {
            // The path names the inspection, while the body names the file by its own id.
            Api.post(
                "inspection_data/$id/delete_file",
                JSONObject().put("file_id", fileTarget.i("id"))
            )
        }
    }
        .onFailure { e ->
            context.toastShort(e.readable())
        }
        .onSuccess {
            // Bumping reload by one is the signal to refetch; it only changes on success, so a
            // failed delete leaves it alone.
            setReload(reload, getReload(reload) + 1)
            context.toastShort("已删除")
        }
}
