/*
 * Draws one purchase-order summary inside a column from a JSON row: a header with number, supplier
 * and product plus badges, a muted line of quantities, date and item count, and an optional linked
 * work-order line.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.theme.blueInfo
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.util.dateText
import com.elrirex.mes.util.qty
import org.json.JSONObject

internal class PurchaseOrderRowContent(private val row: JSONObject) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the text column the remaining width, so the badges stay at the right
            // edge.
            Column(Modifier.weight(1f)) {
                Text(row.s("po_no"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Falls back to the product model when the product name is blank.
                Text(row.s("supplier_name") + " · " + row.s("product_name").ifBlank { row.s("product_model") }, color = grayMuted, fontSize = 11.sp)
            }
            // The urgent badge reuses the scrap style and shows only when urgent equals 1, while
            // the spacer after it is always drawn.
            if (row.i("urgent") == 1) StatusBadge("scrap", "加急")
            Spacer(Modifier.width(4.dp))
            StatusBadge(row.s("status"))
        }
        Spacer(Modifier.height(4.dp))
        Text("数量 ${qty(row.d("total_qty"))} · 到货 ${qty(row.d("received_qty"))} · 下单 ${row.s("order_date").dateText()} · ${row.i("item_count")} 项", color = grayMuted, fontSize = 11.sp)
        // The linked work-order line is left out when the order number is blank.
        if (row.s("order_no").isNotBlank()) Text("关联工单 " + row.s("order_no"), color = blueInfo, fontSize = 11.sp)
    }
}
