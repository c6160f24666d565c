/*
 * Shared Compose building blocks for the screens: a picker built from JSON rows, list rows,
 * pill-shaped chips and tabs, and a horizontal action row. JSON rows become PickerOption values
 * through toPickerOptions. PickerField shows the label of the option whose id matches selectedId,
 * and a tap opens PickerDialog. The dialog filters the options by keyword and draws each match as
 * a ListItem. Choosing a row calls the caller's onSelect and then closes the dialog.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.ui.components.EmptyView
import com.elrirex.mes.ui.components.PickerBox
import com.elrirex.mes.ui.components.SearchField
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.grayMuted
import org.json.JSONObject

// List<JSONObject> → List<PickerOption>
fun List<JSONObject>.toPickerOptions(idKey: String = "id", labelKey: String = "name", vararg subKeys: String): List<PickerOption> =
    map {
        // The label falls back from labelKey to "model" and then to "code" when blank. For sub,
        // each subKey is kept only if non-blank and not the literal text "null", and the kept
        // values are joined with " · ". For example, spec="A1" and unit="" give sub "A1".
        PickerOption(
            id = it.optString(idKey),
            label = it.optString(labelKey).ifBlank { it.optString("model").ifBlank { it.optString("code") } },
            sub = subKeys.mapNotNull { k -> it.optString(k).takeIf { v -> v.isNotBlank() && v != "null" } }.joinToString(" · "),
        )
    }

// Picker 输入框 + 选择按钮
@Composable
fun PickerField(label: String, selectedId: String, options: List<PickerOption>, onSelect: (PickerOption) -> Unit, modifier: Modifier = Modifier, placeholder: String = "点击选择") {
    // Open/closed state lives here, so PickerDialog is composed only while show is true.
    var show by remember { mutableStateOf(false) }
    // If no option has this id, for example while options are still empty, selected is null and
    // the box gets an empty value.
    val selected = options.firstOrNull { it.id == selectedId }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        PickerBox(label = label, value = selected?.label ?: "", placeholder = placeholder, onClick = { show = true })
    }
    // The caller's onSelect runs before the dialog is hidden.
    if (show) PickerDialog(label, options, onDismiss = { show = false }, onSelect = { onSelect(it); show = false })
}

@Composable
fun PickerDialog(title: String, options: List<PickerOption>, onDismiss: () -> Unit, onSelect: (PickerOption) -> Unit) {
    // The keyword lives inside the dialog's composition, so each reopening starts with an empty
    // search.
    var keyword by remember { mutableStateOf("") }
    // Keyed on both keyword and options, so a new option list is filtered again. The match ignores
    // case and checks label or sub. A whitespace-only keyword counts as blank and shows every
    // option.
    val filtered = remember(keyword, options) { if (keyword.isBlank()) options else options.filter { it.label.contains(keyword, true) || it.sub.contains(keyword, true) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontSize = 16.sp) },
        text = {
            Column {
                SearchField(value = keyword, onValueChange = { keyword = it }, placeholder = "搜索…")
                Spacer(Modifier.height(8.dp))
                // The list is capped at 380dp high so long option lists scroll inside the dialog.
                if (filtered.isEmpty()) EmptyView("无匹配项")
                else LazyColumn(Modifier.heightIn(max = 380.dp)) {
                    // A tap only reports the option; closing is left to the caller, which
                    // PickerField does.
                    items(filtered) { o -> ListItem(title = o.label, subtitle = o.sub, onClick = { onSelect(o) }) }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

// 列表行：标题 + 灰色副标题，点击整行
@Composable
fun ListItem(title: String, subtitle: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp)) {
        Text(title, fontSize = 15.sp)
        // A blank subtitle is skipped entirely rather than leaving an empty gray line.
        if (subtitle.isNotBlank()) Text(subtitle, color = grayMuted, fontSize = 12.sp)
    }
}

// 操作按钮（药丸形、半透明着色背景）
@Composable
fun ActionChip(text: String, color: Color = greenPrimary, enabled: Boolean = true, onClick: () -> Unit) {
    // A 50 percent corner radius makes the pill. When disabled, clicks are turned off and the chip
    // is drawn with a flat gray background and muted text.
    Surface(
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(50),
        color = if (enabled) color.copy(alpha = 0.12f) else Color(0xFFEEEEEE),
        contentColor = if (enabled) color else grayMuted,
    ) {
        Text(text, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

// Tabs（药丸形：选中绿底白字，未选白底灰字）
@Composable
fun ScrollTabs(tabs: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // Horizontal scrolling lets the tabs run wider than the screen.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        tabs.forEach { (key, label) ->
            val active = key == selected
            // The active tab is drawn flat while inactive tabs get a 1dp shadow. Tapping the
            // already active tab still calls onSelect.
            Surface(modifier = Modifier.clickable { onSelect(key) }, shape = RoundedCornerShape(50), color = if (active) greenPrimary else Color.White, contentColor = if (active) Color.White else grayMuted, shadowElevation = if (active) 0.dp else 1.dp) {
                Text(label, Modifier.padding(horizontal = 14.dp, vertical = 7.dp), fontSize = 13.sp)
            }
        }
    }
}

// 横向按钮组（顶部留 6dp 间距）
@Composable
fun ActionRow(vararg actions: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The actions are drawn in argument order, spaced 6dp apart and centered vertically.
        actions.forEach { action -> action() }
    }
}
