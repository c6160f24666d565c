/*
 * Validates the heat-treatment send dialog on submit and, if it passes, launches the submission in
 * the given coroutine scope. It requires a non-blank supplier id and at least one selected item.
 * It then builds a JSON object that maps each selected item id, as a string, to its quantity. Any
 * failure writes a message to errorState and returns before busy is set or anything is launched.
 * Success clears the error and sets busy before handing off to heatSendSubmit.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class HeatSendDialogSubmitAction(
    private val selected: SnapshotStateList<Int>,
    private val scope: CoroutineScope,
    private val supplierIdState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val qtyMap: SnapshotStateMap<Int, String>,
    private val sendable: List<JSONObject>,
    private val busyState: MutableState<Boolean>,
    private val poId: Int,
    private val context: Context,
    private val onDone: () -> Unit
) : () -> Unit {

    override fun invoke() {
        if (supplierIdState.value.isBlank()) {
            errorState.value = "请选择热处理厂家"
            return
        }
        if (selected.isEmpty()) {
            errorState.value = "请勾选要发货的产品"
            return
        }
        val qtyJson = JSONObject()
        selected.forEach { itemId ->
            val str = qtyMap[itemId].orEmpty()
            // Blank or non-numeric text becomes 0.0, so it fails the check below instead of
            // throwing.
            val value = str.toDoubleOrNull() ?: 0.0
            // With quantity 10 and heat_qty 7 the remainder is 3, so an input of 5 is sent as 3.
            // An id not found in sendable gets 0.0 and is rejected.
            val remain = sendable.firstOrNull { it.i("id") == itemId }?.let {
                it.d("quantity") - it.d("heat_qty")
            } ?: 0.0
            // Checked after clamping, so nothing remaining is rejected too.
            if (minOf(value, remain) <= 0.0) {
                errorState.value = "发货数量必须大于 0"
                // Entries already put into qtyJson are discarded, and no submission starts.
                return
            }
            // Never send more than what is still waiting for heat treatment
            qtyJson.put(itemId.toString(), minOf(value, remain))
        }
        errorState.value = null
        // Busy is set synchronously so the UI reflects it before the coroutine runs.
        busyState.value = true
        scope.launch {
            heatSendSubmit(
                selected = selected,
                quantities = qtyJson,
                poId = poId,
                supplierId = supplierIdState,
                busy = busyState,
                context = context,
                errorState = errorState,
                onDone = onDone
            )
        }
    }
}
