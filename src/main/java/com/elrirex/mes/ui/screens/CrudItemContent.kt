/*
 * Renders one list row as a card: the row at the given index is taken from items and passed to
 * CrudRowContent inside a CardBox. The field definitions, the subtitle function and the editor and
 * delete state holders go along with it.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elrirex.mes.ui.components.CardBox
import org.json.JSONObject

/**
 * The MutableState holders are handed through unchanged, and this class reads none of them itself.
 */
internal class CrudItemContent(
    private val items: List<JSONObject>,
    private val fields: List<CrudField>,
    private val subtitle: (JSONObject) -> String,
    private val editing: MutableState<JSONObject?>,
    private val values: MutableState<Map<String, String>>,
    private val formError: MutableState<String?>,
    private val showEditor: MutableState<Boolean>,
    private val deleteTarget: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, and one past the end throws IndexOutOfBoundsException.
        val row = items[index]
        CardBox {
            CrudRowContent(fields, row, subtitle, editing, values, formError, showEditor, deleteTarget)
        }
    }
}
