/*
 * Draws one report as a row: a weighted text column with a title and a muted subtitle, then a
 * status badge.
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
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.theme.grayMuted
import org.json.JSONObject

@Composable
internal fun ColumnScope.TanshanReportCard(report: JSONObject) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            // The title falls back from file_name to archive_no, then to a fixed label when both
            // are blank.
            val title = report.s("file_name").ifBlank {
                report.s("archive_no").ifBlank { "探伤报告" }
            }
            Text(title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Blank fields are dropped before joining, so product "A" and archive "B" with no
            // model give "A · B".
            Text(
                listOf(
                    report.s("product_name").takeIf { it.isNotBlank() },
                    report.s("model").takeIf { it.isNotBlank() },
                    report.s("archive_no").takeIf { it.isNotBlank() }
                ).filterNotNull().joinToString(" · "),
                color = grayMuted,
                fontSize = 11.sp
            )
        }
        // The raw status picks the badge key, while the shown text falls back to a default when
        // the status is blank.
        StatusBadge(
            tanshanStatusKey(report.s("status")),
            report.s("status").ifBlank { "待检" }
        )
    }
}
