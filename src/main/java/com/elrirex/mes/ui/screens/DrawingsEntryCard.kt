/*
 * Draws one tappable row for a group of JSON records that share a string key. The row shows a
 * small tinted badge, the key with a count of its records, and a chevron. Content is an extension
 * on ColumnScope, so it can only be called inside a Column's content.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elrirex.mes.ui.theme.amber
import com.elrirex.mes.ui.theme.grayMuted

import org.json.JSONObject

/**
 * Only the entry's key and the size of its list are read; the JSONObjects themselves are never
 * inspected here.
 */
internal class DrawingsEntryCard(
    private val entry: Map.Entry<String, List<JSONObject>>
) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 26dp badge with 6dp rounded corners, filled with amber at 14% alpha so the glyph
            // drawn in full amber stands out against it.
            Box(
                Modifier.size(26.dp).background(amber.copy(0.14f), RoundedCornerShape(6.dp)),
                Alignment.Center
            ) {
                Text("客", color = amber, fontSize = 12.sp)
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) comes from the enclosing Row, so this column takes all width left after
            // the badge, spacer and chevron, which pushes the chevron to the right edge.
            Column(Modifier.weight(1f)) {
                Text(entry.key, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // For a list of 3 objects this reads "3" followed by the fixed label.
                Text("${entry.value.size} 张图纸", color = grayMuted, fontSize = 11.sp)
            }
            Text("›", color = grayMuted, fontSize = 20.sp)
        }
    }
}
