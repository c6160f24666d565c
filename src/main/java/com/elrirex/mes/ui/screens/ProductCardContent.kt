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
import com.elrirex.mes.ui.theme.redAlert
import com.elrirex.mes.util.qty

import org.json.JSONObject

/**
 * Card content for a product that is low on stock: name and model, stock levels and a shortage badge.
 */
@Composable
fun ColumnScope.ProductCardContent(product: JSONObject) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the text column take the leftover width, so the badge stays at the right
        // edge even with long names.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                s(product, "name") + " / " + s(product, "model"),
                fontWeight = FontWeight.Medium, fontSize = 14.sp
            )
            // Both stock levels and the min_stock threshold share one line in the alert colour.
            Text(
                "成品 ${qty(d(product, "stock"))} · 毛坯 ${qty(d(product, "blank_stock"))} · 预警 ${qty(d(product, "min_stock"))}",
                fontSize = 12.sp, color = redAlert
            )
        }
        // The shortage badge is unconditional; nothing here compares stock with min_stock.
        StatusBadge("pending", "库存不足")
    }
}
