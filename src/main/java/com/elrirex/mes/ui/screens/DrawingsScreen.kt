/*
 * Browses drawings at two levels: a list of product-model groups, then the drawings of one group,
 * with a viewer dialog on top of either. currentModel selects the level, with null meaning the
 * group list, and viewDrawing holds the drawing shown in the dialog. A back press while a group is
 * open returns to the group list instead of leaving the screen.
 */
package com.elrirex.mes.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.a
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.EmptyView
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.theme.pageBg
import org.json.JSONObject

/** 图纸库：按型号分组，点开一组列出其中的图纸，点图纸打开查看器。 */
@Composable
fun DrawingsScreen() {
    val currentModel = remember { mutableStateOf<String?>(null) }
    val viewDrawing = remember { mutableStateOf<JSONObject?>(null) }
    val api = rememberApi("drawings")
    val rows = api.state.data.a("items")
    // groupBy keeps groups in order of their first row; the grouping is recomputed only when rows
    // changes.
    val groups = remember(rows) { rows.groupBy { it.s("product_model") } }
    // Enabled only inside a group, so at the group list the back press falls through to the
    // default handling.
    BackHandler(currentModel.value != null) { currentModel.value = null }

    Column(Modifier.fillMaxSize().background(pageBg)) {
        when {
            api.state.loading -> LoadingView()
            api.state.error != null -> ErrorView(api.state.error ?: "加载失败", api.refresh)
            currentModel.value == null -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // With no groups, this message is the list's only item, since the items call below
                // then adds nothing.
                if (groups.isEmpty()) item { EmptyView("暂无图纸") }
                items(groups.entries.toList()) { entry ->
                    CardBox(onClick = remember(entry) { DrawingsEntrySelectAction(entry, currentModel) }) {
                        with(DrawingsEntryCard(entry)) { Content() }
                    }
                }
            }
            else -> {
                val model = currentModel.value
                // The selection holds only the key, so the group's drawings are looked up again.
                val drawings = remember(rows, model) { rows.filter { it.s("product_model") == model }.toMutableStateList() }
                Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { currentModel.value = null }) { Text("‹ 返回") }
                    Text(model.orEmpty(), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
                    DrawingListContent(drawings, viewDrawing)(this)
                }
            }
        }
    }
    // Placed outside the Column so the dialog can open over either level; clearing viewDrawing
    // closes it.
    viewDrawing.value?.let { DrawingViewerDialog(it) { viewDrawing.value = null } }
}
