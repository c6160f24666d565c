/*
 * Renders the tappable header card for one order's quality records inside a lazy list. Tapping
 * flips that order's entry in the shared recordOpen map, and the caller passes the new value back
 * in as open. The header text comes from the group's first record, while the count and the expand
 * or collapse label come from the group size and open.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elrirex.mes.data.d
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.theme.blueInfo
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.util.qty

import org.json.JSONObject

@Composable
internal fun LazyItemScope.QualityItemContent(
    orderNo: String,
    open: Boolean,
    recordOpen: SnapshotStateMap<String, Boolean>,
    group: List<JSONObject>,
    first: JSONObject
) {
    // Toggles whether this order's records are expanded
    val toggle = remember(orderNo, open) {
        { recordOpen[orderNo] = !open }
    }
    // remember is keyed on open as well as orderNo, so a new lambda is built after each flip; one
    // kept from before would keep writing the same value.
    CardBox(
        onClick = toggle,
        color = Color(0xFFF2F6FA)
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column the remaining width, which pushes the count and the
            // toggle label to the right edge.
            Column(modifier = Modifier.weight(1.0f)) {
                Text(text = orderNo, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                val customer = first.s("customer_name")
                // A blank customer or model shows an em dash instead of an empty gap, but
                // product_name below has no such fallback.
                val customerName = if (customer.isBlank()) "—" else customer
                val model = first.s("model")
                val modelName = if (model.isBlank()) "—" else model
                Text(
                    text = "客户：" + customerName + " · 型号：" + modelName,
                    color = grayMuted,
                    fontSize = 12.sp
                )
                Text(
                    text = "数量：" + qty(first.d("wo_qty")) + " · " + first.s("product_name"),
                    color = grayMuted,
                    fontSize = 11.sp
                )
            }
            // Shows how many records this order's group holds, so three records display "3 条".
            Text(text = "${group.size} 条", color = grayMuted, fontSize = 12.sp)
            Text(
                text = if (open) "收起 ▴" else "展开 ▾",
                modifier = Modifier.padding(start = 8.dp),
                color = blueInfo,
                fontSize = 12.sp
            )
        }
    }
}
