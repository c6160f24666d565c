/*
 * Shows production plans from the plans endpoint as collapsible groups and lets one plan's start,
 * end and status be edited in a dialog. Each group header toggles its entry in planOpen, and a
 * group with no entry counts as collapsed. Tapping a row copies that plan's values into three
 * shared field states, then calls ProductionPlanEditAction with the editing state. While editing
 * is non-null, a dialog is shown whose confirm launches savePlan with those fields, the saving
 * flag and the api controller.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.a
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.AppTextField
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.EmptyView
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.FormDialog
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.SelectField
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.pageBg
import com.elrirex.mes.util.qty
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 生产计划的状态（值, 显示文字），文字与 StatusBadge 一致 */
private val planStatuses = listOf("pending" to "待开始", "in_progress" to "进行中", "completed" to "已完成", "cancelled" to "已取消")

/** 生产计划：按产品分组（点组头展开/收起），每张工单一条计划，可改计划开始、结束日期和状态 */
@Composable
fun PlansScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = rememberApi("plans")
    // Open flags are keyed by group key in a snapshot map so a toggle recomposes the list, and
    // they outlive refreshes because the keys come from the data.
    val planOpen = remember { mutableStateMapOf<String, Boolean>() }
    // Holds the plan whose dialog is open; null means no dialog.
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    // The three form states are shared by all plans and refilled each time a row is tapped.
    val planStart = remember { mutableStateOf("") }
    val planEnd = remember { mutableStateOf("") }
    val planStatus = remember { mutableStateOf("") }
    // Saving is set before savePlan is launched and is passed to it together with formError.
    val saving = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }
    when {
        api.state.loading -> LoadingView()
        // The fallback only satisfies the type, since this branch runs only when error is
        // non-null.
        api.state.error != null -> ErrorView(api.state.error ?: "加载失败", api.refresh)
        else -> {
            val groups = api.state.data.a("groups")
            LazyColumn(
                Modifier.fillMaxSize().background(pageBg),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The empty view is the only item then, since the loop below adds nothing.
                if (groups.isEmpty()) item { EmptyView("暂无生产计划") }
                groups.forEach { g ->
                    val groupKey = g.s("key")
                    // Groups with no recorded state are collapsed.
                    val open = planOpen[groupKey] ?: false
                    val plans = g.a("plans")
                    // The group key is also the list item key, and LazyColumn keys must be unique
                    // across the whole list, plan keys from ProductionPlanKey included.
                    item(key = groupKey) {
                        ProductionPlanItem(groupKey, open, planOpen, plans, g.s("title"), g.s("subtitle"), g.i("order_count"), g.d("total_qty"))
                    }
                    // Plan rows are added only for open groups, so a collapsed group contributes
                    // only its header.
                    if (open) items(plans, key = ProductionPlanKey) { plan ->
                        PlanRow(plan) {
                            // ProductionPlanEditAction only opens the editor; the fields start from the plan here.
                            planStart.value = plan.s("plan_start")
                            // The fields are filled before the edit action runs, so the dialog
                            // opens on this plan's values, not on the last plan edited.
                            planEnd.value = plan.s("plan_end")
                            planStatus.value = plan.s("status")
                            ProductionPlanEditAction(plan, editing, formError)()
                        }
                    }
                }
            }
        }
    }

    // The dialog exists only while a plan is being edited; dismissing clears it, and the title
    // names the plan's order number.
    editing.value?.let { plan ->
        FormDialog(
            true, "编辑生产计划 ${plan.s("order_no")}", saving.value,
            onDismiss = { editing.value = null },
            onConfirm = {
                saving.value = true
                scope.launch { savePlan(plan, planStart, planEnd, planStatus, saving, formError, api, context, editing) }
            },
        ) {
            // Each change callback is remembered per state object, so the same instance is reused
            // across recompositions.
            AppTextField("计划开始", planStart.value, remember(planStart) { PlanStartChange(planStart) })
            AppTextField("计划结束", planEnd.value, remember(planEnd) { PlanEndChange(planEnd) })
            // Status can only be picked from planStatuses, so only those four values are offered
            // here.
            SelectField("状态", planStatuses, planStatus.value, remember(planStatus) { PlanStatusChange(planStatus) })
            // Save errors appear inside the dialog rather than on the list.
            ApiErrorText(formError.value)
        }
    }
}

/** 组内一条计划：工单号、状态、客户与数量、计划起止和交期；点开编辑 */
@Composable
private fun PlanRow(plan: JSONObject, onEdit: () -> Unit) {
    // The whole card is the tap target that opens the editor.
    CardBox(onClick = onEdit) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(plan.s("order_no"), fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Spacer(Modifier.width(8.dp))
            StatusBadge(plan.s("status"))
        }
        Text("${plan.s("customer_name")} · ${qty(plan.d("quantity"))} ${plan.s("unit")}", color = grayMuted, fontSize = 12.sp)
        Text("计划：${plan.s("plan_start")} ~ ${plan.s("plan_end")}", fontSize = 13.sp)
        Text("交期：${plan.s("due_date")}", color = grayMuted, fontSize = 12.sp)
    }
}
