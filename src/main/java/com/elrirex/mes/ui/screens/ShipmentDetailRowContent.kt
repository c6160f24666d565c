/*
 * Draws one shipment detail row from a JSONObject, with text fields on the left and quantity plus
 * unit on the right. The content is written as a ColumnScope extension, so it can only be invoked
 * from inside a Column.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.d
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.util.qty
import org.json.JSONObject

// 发货明细卡片内容：品名/型号、订单号(空则为库存直发)、工单备注与数量
internal class ShipmentDetailRowContent(private val item: JSONObject) {
    @Composable
    fun ColumnScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width the quantity text leaves, which keeps
            // the quantity pinned to the right edge.
            Column(Modifier.weight(1f)) {
                Text("${item.s("product_name")} / ${item.s("model")}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(item.s("order_no").ifBlank { "库存直发" }, fontSize = 11.sp, color = grayMuted)
                // The remark line appears only for a non-blank remark, so rows without one keep
                // two lines.
                if (item.s("wo_remark").isNotBlank()) Text("工单备注：" + item.s("wo_remark"), fontSize = 11.sp, color = grayMuted)
            }
            Text(
                "${qty(item.d("quantity"))} ${item.s("unit")}",
                color = greenPrimary, fontSize = 13.sp
            )
        }
    }
}
