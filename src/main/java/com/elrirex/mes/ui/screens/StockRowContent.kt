/*
 * Renders one stock entry from a JSON row inside the caller's column: name, model and code, an
 * optional merged-stock note, the stock breakdown and the remaining disposable quantity. The
 * caller supplies `remaining`, and it is compared with the row's `min_stock` to decide both the
 * shortage badge and the text colour. For managers, two chips write into caller-owned state. One
 * opens the adjustment form for this row with its fields reset. The other selects the product and
 * switches the tab to "records".
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elrirex.mes.data.Session
import com.elrirex.mes.data.d
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.theme.blueInfo
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.redAlert
import com.elrirex.mes.util.qty

import org.json.JSONObject

// 库存卡片内容
@Composable
fun ColumnScope.StockRowContent(
    row: JSONObject,
    remaining: Double,
    adjustTarget: MutableState<JSONObject?>,
    adjustType: MutableState<String>,
    adjustQty: MutableState<String>,
    adjustRemark: MutableState<String>,
    adjustError: MutableState<String?>,
    recordProductId: MutableState<Int>,
    tab: MutableState<String>,
) {

    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                "${row.s("name")} / ${row.s("model")}",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(row.s("code"), color = grayMuted, fontSize = 11.sp)
            // `alias_model` takes precedence, and the `blank_model` note is tried only when
            // `alias_model` is blank, so at most one note appears.
            if (row.s("alias_model").isNotBlank()) Text("等同成品 ${row.s("alias_model")}（库存合并）", color = blueInfo, fontSize = 11.sp)
            else if (row.s("blank_model").isNotBlank()) Text("共用毛坯 ${row.s("blank_model")}（毛坯合并）", color = greenPrimary, fontSize = 11.sp)
        }
        // The test is inclusive, so `remaining` 5 with `min_stock` 5 still shows the badge. The
        // same test below turns the text red.
        if (remaining <= row.d("min_stock")) StatusBadge("scrap", "库存不足")
    }
    Spacer(Modifier.height(4.dp))
    Text(
        "毛坯 ${qty(row.d("blank_stock"))} · 成品 ${qty(row.d("stock"))} · " +
            "在制 ${qty(row.d("in_production"))} · 订单 ${qty(row.d("pending_order"))}",
        color = grayMuted, fontSize = 11.sp,
    )
    Text(
        "剩余可支配 ${qty(remaining)} ${row.s("unit")}",
        color = if (remaining <= row.d("min_stock")) redAlert else greenPrimary,
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
    )
    if (Session.isManager()) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Resetting type, quantity, remark and error keeps input from a previously adjusted
            // row out of this row's form.
            ActionChip("库存调整", onClick = {
                adjustTarget.value = row
                adjustType.value = "in"
                adjustQty.value = ""
                adjustRemark.value = ""
                adjustError.value = ""
            })
            // `optInt` gives 0 when the row has no id.
            ActionChip("查看流水", blueInfo, onClick = {
                recordProductId.value = row.optInt("id")
                tab.value = "records"
            })
        }
    }
}
