/*
 * Sends the work order to PrintJobs via withContextIo and reports the outcome by toast. Nothing
 * blocks repeated taps, so each invoke launches another send.
 */
package com.elrirex.mes.ui.screens

import android.content.Context

import com.elrirex.mes.data.PrintJobs
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class WorkOrderPrintAction(
    private val scope: CoroutineScope,
    private val order: JSONObject,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            withContextIo { PrintJobs.workOrder(order) }
                .onFailure { toastShort(context, readable(it)) }.onSuccess {
                    toastShort(context, "已发送到电脑打印，请保持电脑打印页面打开")
                }
        }
    }
}
