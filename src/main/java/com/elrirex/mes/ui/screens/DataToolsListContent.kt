/*
 * Builds the scrolling content of a data-tools screen as a function applied to a LazyListScope. It
 * emits a header, a summary, one card per table and a footer, in that order. The selection set is
 * shared by the header and every card's click handler.
 */
package com.elrirex.mes.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.redAlert

import org.json.JSONObject

internal class DataToolsListContent(
    private val tables: List<JSONObject>,
    private val selected: MutableState<Set<String>>,
    private val busy: MutableState<Boolean>,
    private val backupLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showClear: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val protectedTables: List<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item {
            DataToolsHeaderItem(tables, selected, busy, backupLauncher, showClear, error)
        }
        scope.item {
            DataToolsSummaryItem(tables)
        }
        // Adds one card per entry of tables. Items are addressed only by index, with no key.
        scope.items(tables.size) { idx ->
            val row = tables[idx]
            val name = row.s("table")
            // Reading selected.value inside the item makes this card recompose whenever the
            // selection set is replaced.
            val sel = name in selected.value
            val prot = name in protectedTables
            CardBox(
                onClick = remember(prot, sel, name) { DataToolToggleClick(prot, sel, name, selected) },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(name, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        Text(
                            if (prot) "受保护表" else "${row.i("rows")} 行",
                            color = if (prot) redAlert else grayMuted,
                            fontSize = 11.sp,
                        )
                    }
                    // The check mark shows only while the table's name is in the selection set.
                    if (sel) {
                        Icon(Icons.Filled.Check, null, tint = greenPrimary)
                    }
                }
            }
        }
        scope.item {
            DataToolsFooterItem()
        }
    }
}
