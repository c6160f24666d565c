/*
 * Renders the tappable header row for one order's group of tasks inside a lazy list. It shows the
 * order number, the first task's product_name and model, the next task to inspect or a completion
 * note, and the group's size with an open or closed arrow. Tapping writes !open into the shared
 * groupOpen map under orderNo. The entry therefore only flips when open matches the map's current
 * value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.theme.blueInfo
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.redAlert
import org.json.JSONObject

internal class GroupHeaderItem(
    private val orderNo: String,
    private val open: Boolean,
    private val groupOpen: SnapshotStateMap<String, Boolean>,
    private val group: List<JSONObject>,
    private val first: JSONObject,
    private val nextTask: JSONObject?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The outer vertical padding comes before the background, so the gap between headers falls
        // outside the rounded fill. The click lambda is remembered with orderNo and open as keys,
        // so it is rebuilt whenever open changes and does not keep writing a stale value.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).background(Color(0xFFF2F6FA), RoundedCornerShape(8.dp)).clickable(
                    onClick = remember(orderNo, open) { { groupOpen[orderNo] = !open } },
                ).padding(horizontal = 10.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(orderNo, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text(
                    "${first.s("product_name")} / ${first.s("model")}",
                    fontSize = 11.sp,
                    color = grayMuted,
                )
                // When nextTask exists, this line is red and shows its seq and process_name; when
                // nextTask is null, it shows green completion text.
                Text(
                    nextTask?.let { task ->
                        "应检：第${task.i("seq")}道 ${task.s("process_name")}"
                    } ?: "检验已完成",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    color = if (nextTask == null) greenPrimary else redAlert,
                )
            }
            // ▴ marks an open group and ▾ a closed one.
            Text("${group.size} 道 ${if (open) "▴" else "▾"}", fontSize = 12.sp, color = blueInfo)
        }
    }
}
