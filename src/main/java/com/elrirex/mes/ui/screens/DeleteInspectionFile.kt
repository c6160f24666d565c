/*
 * Deletes one attached file from an inspection record by posting the file's id, read from the
 * target JSON's "id" key, to the record's delete_file endpoint. A failure toasts the readable
 * error. A success bumps the shared reload counter and toasts a confirmation. The overload below
 * only records which file is targeted, and the suspend version performs the delete.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
            // Incrementing instead of assigning a fixed value makes every delete change the state:
            // 3 becomes 4, then 5, even on repeated deletes.
            setReload(reload, getReload(reload) + 1)
            context.toastShort("已删除")
        }
}

/** 删除按钮只记下要删的文件；确认后才由上面的 deleteInspectionFile 真正删除。 */
fun deleteInspectionFile(f: JSONObject, deleteFileTarget: MutableState<JSONObject?>) { deleteFileTarget.value = f }

private fun getReload(reload: MutableIntState): Int = reload.intValue

private fun setReload(reload: MutableIntState, value: Int) { reload.intValue = value }
