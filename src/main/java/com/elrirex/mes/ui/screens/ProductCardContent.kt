/*
 * Builds Jetpack Compose card bodies from JSON records. One shows a product's name, model and
 * stock figures beside a shortage badge. The other shows a receipt with its date, creator and
 * added quantity. Fields are read by key and numbers are formatted with qty. The caller supplies
 * the surrounding column scope.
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
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.redAlert
import com.elrirex.mes.util.dateText
import com.elrirex.mes.util.qty

import org.json.JSONObject

/**
 * Card content for a product that is low on stock: name and model, stock levels and a shortage badge.
 */
@Composable
fun ColumnScope.ProductCardContent(product: JSONObject) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the text column take the spare width, which pushes the badge to the row's
        // right end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                s(product, "name") + " / " + s(product, "model"),
                fontWeight = FontWeight.Medium, fontSize = 14.sp
            )
            // The finished, blank and warning-threshold figures share one red line.
            Text(
                "成品 ${qty(d(product, "stock"))} · 毛坯 ${qty(d(product, "blank_stock"))} · 预警 ${qty(d(product, "min_stock"))}",
                fontSize = 12.sp, color = redAlert
            )
        }
        // The badge is drawn unconditionally, since this code never compares stock with min_stock.
        StatusBadge("pending", "库存不足")
    }
}

/**
 * Returns a lambda instead of drawing directly, so nothing renders until a caller invokes it
 * inside a ColumnScope. The supplier, heat-treatment and remark lines appear only when their
 * fields are non-blank.
 */
internal fun ProductReceiptRowContent(row: JSONObject): @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${row.s("product_name")} / ${row.s("model")}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // A blank creator name is shown as a dash.
            Text("${dateText(row.s("record_date"))} · ${row.s("creator_name").ifBlank { "—" }}", color = grayMuted, fontSize = 11.sp)
        }
        // A plus sign always prefixes the formatted quantity.
        Text("+${qty(row.d("quantity"))}", color = greenPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
    if (row.s("supplier_name").isNotBlank()) Text("供应商 ${row.s("supplier_name")}", color = grayMuted, fontSize = 11.sp)
    if (row.s("heat_supplier_name").isNotBlank()) Text("热处理 ${row.s("heat_supplier_name")}", color = grayMuted, fontSize = 11.sp)
    if (row.s("remark").isNotBlank()) Text(row.s("remark"), color = grayMuted, fontSize = 11.sp)
}
