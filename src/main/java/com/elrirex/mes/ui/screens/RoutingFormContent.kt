/*
 * Builds the routing pickers used by the work-order dialogs: RoutingPickList for changing a
 * routing, and RoutingFormContent for choosing one at release. Both map the order's routings array
 * to id-string and label pairs for SelectField. They write the chosen id into caller-owned
 * MutableState<String>, which SaveRoutingChange later parses.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
    // The onSelect lambda here is rebuilt on every recomposition, unlike the remembered
    // RoutingSelected below.
    SelectField("工艺路线", options, changeRoutingId.value, { changeRoutingId.value = it })
    // The hint says only unstarted orders can change, and tasks are regenerated from the new
    // routing.
    Text("仅未开始的工单可修改；修改后工序任务将按新工艺路线重新生成。", color = grayMuted, fontSize = 11.sp)
}

/** 生产下发对话框内容：选择工艺路线。 */
internal class RoutingFormContent(private val order: JSONObject, private val releaseRoutingId: MutableState<String>) {
    @Composable
    fun ColumnScope.Content() {
        // Labels add the product name in full-width brackets, or a generic tag when it is blank;
        // for example, name A with product B gives A（B）.
        val routingOptions = order.a("routings").map {
            it.i("id").toString() to
                (it.s("name") + if (it.s("product_name").isNotBlank()) "（${it.s("product_name")}）" else "（通用）")
        }
        SelectField(
            label = "工艺路线",
            options = routingOptions,
            selected = releaseRoutingId.value,
            onSelect = remember { RoutingSelected(releaseRoutingId) }
        )
        Text(
            "默认按产品的工艺路线带出，可在此修改；修改后会自动重新生成工序任务。",
            fontSize = 11.sp,
            color = grayMuted
        )
    }
}
