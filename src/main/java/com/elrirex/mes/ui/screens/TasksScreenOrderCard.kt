/*
 * Draws the header of a work-order group on the tasks screen: the order number with an optional
 * urgent badge, a highlighted model line, product and customer lines, and an expand/collapse hint
 * on the right. TasksScreenOrderCard holds values fixed at construction and draws them through an
 * invoke extension on ColumnScope, so it can only be drawn inside a Column.
 * TasksScreenTaskGroupContent wraps that call in a ColumnScope lambda and builds a new card each
 * time the lambda runs. The card keeps no state, so the caller owns the expanded flag.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.theme.blueInfo
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.redAlert
import org.json.JSONObject

/**
 * Private, so it is reached only through TasksScreenTaskGroupContent below; list is read only for
 * its size.
 */
private class TasksScreenOrderCard(
    private val expanded: Boolean,
    private val list: List<JSONObject>,
    private val header: JSONObject,
    private val woId: Int,
) {
    // ===== 工单头部 =====
    @Composable
    operator fun ColumnScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives this column all the width the hint text leaves, which keeps the hint
            // at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // If order_no is blank, the text falls back to the id, so woId 42 shows "工单
                    // #42".
                    Text(
                        header.s("order_no").ifBlank { "工单 #$woId" },
                        fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                    // The badge appears only for the exact string "urgent"; any other value,
                    // including "Urgent", shows no badge.
                    if (header.s("priority") == "urgent") {
                        Text(
                            "加急",
                            modifier = Modifier
                                .padding(start = 6.dp)
                                .background(redAlert, RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                            color = Color.White, fontSize = 12.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                }
                // ===== 型号（醒目高亮）=====
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("型号", color = grayMuted, fontSize = 11.sp)
                    // Padding before the background spaces the chip from its label, and padding
                    // after it insets the text inside the yellow box.
                    Text(
                        header.s("model").ifBlank { "—" },
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .background(Color(0xFFFFF176), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        color = Color(0xFF0D47A1), fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
                // 产品名次要行
                Text(
                    "产品：${header.s("product_name").ifBlank { "—" }}",
                    modifier = Modifier.padding(top = 2.dp),
                    color = grayMuted, fontSize = 12.sp,
                )
                // A blank customer drops the whole line, whereas a blank product still shows a
                // dash.
                header.s("customer_name").let { c ->
                    if (c.isNotBlank()) Text("客户：$c", color = grayMuted, fontSize = 12.sp)
                }
            }
            // When collapsed, the hint shows the list size, so three entries read "3 道 ▾".
            Text(
                if (expanded) "收起 ▴" else "${list.size} 道 ▾",
                color = blueInfo, fontSize = 12.sp,
            )
        }
    }
}

/** The group header's content: the order card above, for CardBox's content. */
internal fun TasksScreenTaskGroupContent(
    expanded: Boolean,
    list: List<JSONObject>,
    header: JSONObject,
    woId: Int,
): @Composable ColumnScope.() -> Unit = { with(TasksScreenOrderCard(expanded, list, header, woId)) { invoke() } }
