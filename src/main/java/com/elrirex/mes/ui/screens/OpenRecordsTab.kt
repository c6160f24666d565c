/*
 * Callback that picks a row's record product and switches to the records tab, passed wherever a ()
 * -> Unit handler is expected.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.i
import org.json.JSONObject

internal class OpenRecordsTab(
    private val row: JSONObject,
    private val recordProductId: MutableState<Int?>,
    private val tab: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        recordProductId.value = row.i("id")
        tab.value = "records"
    }
}
