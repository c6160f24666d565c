/*
 * Renders one stock summary card for the row at a given index in items. A tap stores the row's
 * product id in recordProductId and sets tab to 1. A long press, for admins only, puts the row
 * into adjustTarget and resets the other adjustment states. These MutableStates are passed in from
 * outside, so this class only writes them and never reads them. Under a header with the total and
 * a low-stock badge, InvStat lines list each part of the total.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.d
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.util.qty
import org.json.JSONObject

/**
 * Each MutableState is typed Any?, so readers must cast the values written here: a JSONObject,
 * Strings and the Int 1.
 */
private class StockSummaryContent(
    private val items: List<Any?>,
    private val adjustTarget: MutableState<Any?>,
    private val adjustType: MutableState<Any?>,
    private val adjustQty: MutableState<Any?>,
    private val adjustRemark: MutableState<Any?>,
    private val adjustError: MutableState<Any?>,
    private val recordProductId: MutableState<Any?>,
    private val tab: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(index: Int) {
                        // The cast throws ClassCastException if an item is not a JSONObject, and
                        // the lookup throws if index is out of range.
                        val row = items[index] as JSONObject
                        // blank + finished + in production, minus what pending orders reserve
                        val total = d(row, "blank_stock") +
                            d(row, "stock") +
                            d(row, "in_production") -
                            d(row, "pending_order")
                        // Worked total: blank 10, stock 5, in production 3 and pending 4 give 10 +
                        // 5 + 3 − 4 = 14.
                        CardBox {
                            Row(
                                modifier = Modifier.pointerInput(row) {
                                    detectTapGestures(
                                        onLongPress = {
                                            if (Session.isAdmin()) {
                                                // The target is set together with cleared fields, so
                                                // text and errors from an earlier adjustment do not
                                                // carry over to this row.
                                                adjustTarget.value = row
                                                adjustType.value = "adjust"
                                                adjustQty.value = ""
                                                adjustRemark.value = ""
                                                adjustError.value = ""
                                            }
                                        },
                                        onTap = {
                                            recordProductId.value = s(row, "product_id")
                                            tab.value = 1
                                        },
                                    )
                                },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Weight 1f lets the name column fill the width and pushes the
                                // badge to the right.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text("${s(row, "product_name")} / ${s(row, "model")}", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                    Text("总库存 ${qty(total)}", color = grayMuted, fontSize = 11.sp)
                                }
                                // Only finished stock is compared, not the total. Stock equal to
                                // safety_stock shows no badge.
                                if (d(row, "stock") < d(row, "safety_stock")) StatusBadge("scrap", "低于警戒")
                            }
                            // Vertical padding sets the gap between the header and the stat lines.
                            HorizontalDivider(color = divider, modifier = Modifier.padding(vertical = 7.dp))
                            InvStat("毛坯", d(row, "blank_stock"))
                            InvStat("成品", d(row, "stock"))
                            InvStat("在产", d(row, "in_production"))
                            // Pending is shown negated, so the four lines add up to the total. A
                            // pending value of 4 is shown as −4.
                            InvStat("预占", -d(row, "pending_order"))
                        }
    }
}

/** 分隔线的颜色（与主题的 outline 相同） */
private val divider = Color(0xFFD0D5D3)

/** 一项库存数字：名称在左，数量在右 */
@Composable
private fun InvStat(label: String, value: Double) {
    // The label takes the leftover width, so the value aligns right on every stat line.
    Row(Modifier.fillMaxWidth().padding(vertical = 1.dp)) {
        Text(label, Modifier.weight(1f), color = grayMuted, fontSize = 12.sp)
        Text(qty(value), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
