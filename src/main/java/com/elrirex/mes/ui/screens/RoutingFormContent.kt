package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.a
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.SelectField
import com.elrirex.mes.ui.theme.grayMuted
import org.json.JSONObject

// Content of the change-routing form dialog.
@Composable
internal fun ColumnScope.RoutingPickList(order: JSONObject, changeRoutingId: MutableState<String>) {
    // Routings without a product are shown as generic ones.
    val options = order.a("routings").map { r ->
        r.i("id").toString() to (r.s("name") +
            if (r.s("product_name").isNotBlank()) "（" + r.s("product_name") + "）" else "（通用）")
    }
    // Option keys are the routing id as a string, the same form SaveRoutingChange parses back to
    // an integer, so the stored selection must stay a numeric string.
    SelectField("工艺路线", options, changeRoutingId.value, { changeRoutingId.value = it })
    Text("仅未开始的工单可修改；修改后工序任务将按新工艺路线重新生成。", color = grayMuted, fontSize = 11.sp)
}
