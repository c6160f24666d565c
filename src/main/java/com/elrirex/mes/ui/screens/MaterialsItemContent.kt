/*
 * Draws the material at a given list index inside a CardBox. The row is handed, with its stock and
 * min_stock entries, to a freshly built MaterialsRowContent. The editor, adjust and delete states
 * are passed through unchanged, so every row writes to the same shared targets. Only one dialog
 * target at a time can therefore be held across the whole list. The index must be valid for items.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.d
import com.elrirex.mes.ui.components.CardBox
import org.json.JSONObject

/**
 * Renders one material row in a card and hands it, with the shared editor, adjust and delete
 * states, to MaterialsRowContent.
 */
internal class MaterialsItemContent(
    private val items: List<JSONObject>,
    private val editing: MutableState<JSONObject?>,
    private val values: MutableState<Map<String, String>>,
    private val formError: MutableState<String?>,
    private val showEditor: MutableState<Boolean>,
    private val adjustTarget: MutableState<JSONObject?>,
    private val adjustType: MutableState<String>,
    private val adjustQty: MutableState<String>,
    private val adjustRemark: MutableState<String>,
    private val adjustError: MutableState<String?>,
    private val deleteTarget: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here, before any card is drawn.
        val row = items[index]
        val stock = row.d("stock")
        val min = row.d("min_stock")
        CardBox {
            // A new row content object is built on each composition and called at once, so it
            // keeps no state of its own between passes.
            MaterialsRowContent(
                stock,
                min,
                row,
                editing,
                values,
                formError,
                showEditor,
                adjustTarget,
                adjustType,
                adjustQty,
                adjustRemark,
                adjustError,
                deleteTarget,
            )(this)
        }
    }
}
