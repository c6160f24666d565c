/*
 * Renders tasks grouped by order number as a collapsible list: each group gets a header row, and
 * the group's task rows follow only while that group is open. Open and closed flags live in the
 * caller's groupOpen map, so toggling a header changes that map and rebuilds the list. Tapping a
 * task passes its id to onChange and then closes the dropdown through expanded. The value
 * parameter marks the row whose id matches it as selected.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.grayMuted
import org.json.JSONObject

/**
 * 按工单分组的可折叠工序列表（工单-工序）。
 * 点击工序即选中该工序并收起下拉框。
 */
@Composable
internal fun ColumnScope.GroupedTaskLazyListContent(taskGroups: Map<String, List<JSONObject>>, groupOpen: SnapshotStateMap<String, Boolean>, onChange: (String) -> Unit, expanded: MutableState<Boolean>, value: String) {
    // The weight makes the list fill the height left over in the parent column, so it scrolls
    // instead of pushing past it.
    LazyColumn(modifier = Modifier.weight(1f)) {
        taskGroups.forEach { (orderNo, tasks) ->
            val isOpen = groupOpen[orderNo] ?: false
            // first() throws on an empty list, so every group passed in must hold at least one
            // task.
            val firstTask = tasks.first()
            // First process of the order that has not been inspected yet
            val openTask = tasks.firstOrNull { it.i("inspect_count") == 0 }
            // The key prefix keeps header keys apart from task row keys, which use the bare id,
            // because keys must be unique across the whole LazyColumn.
            item(key = "inspect-group-$orderNo") {
                // A tap writes the negation of the captured isOpen back into the map, and that
                // write triggers recomposition.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { groupOpen[orderNo] = !isOpen }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(if (isOpen) "▼" else "▶", modifier = Modifier.padding(end = 8.dp))
                    Text(
                        "$orderNo / ${firstTask.s("model")} (${tasks.size})",
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 14.sp
                    )
                    // The hint shows only when some task has an inspect_count of zero; with counts
                    // 2, 0, 0 it names the second task, and when every task is inspected the hint
                    // is omitted.
                    if (openTask != null) {
                        Text(
                            "下一道：${openTask.s("process_name")}",
                            fontSize = 11.sp,
                            color = grayMuted,
                            modifier = Modifier.padding(start = 8.dp)
                        )
                    }
                }
            }
            if (isOpen) {
                // Task ids become item keys, so a duplicate id, even across different orders,
                // would break the list.
                items(
                    tasks,
                    key = { it.s("id") }
                ) { task ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                onChange(task.s("id"))
                                // The selection is reported first and the dropdown closes
                                // afterwards, so the chosen id reaches the caller before the list
                                // goes away.
                                expanded.value = false
                            }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "第${task.i("seq")}道 ${task.s("process_name")}",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Text(
                                "${task.s("product_name")} / ${task.s("model")}",
                                fontSize = 11.sp,
                                color = grayMuted
                            )
                        }
                        // This badge is the reverse of the header hint: it marks tasks whose
                        // inspect_count is above zero.
                        if (task.i("inspect_count") > 0) {
                            Text(
                                "已检",
                                fontSize = 11.sp,
                                color = Color.White,
                                modifier = Modifier
                                    .padding(end = 6.dp)
                                    .background(greenPrimary, RoundedCornerShape(4.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            )
                        }
                        // Only the row whose id equals value gets the check mark, so at most one
                        // row per matching id shows as selected.
                        if (task.s("id") == value) {
                            Text("✓", color = greenPrimary, fontSize = 17.sp)
                        }
                    }
                }
            }
        }
    }
}
