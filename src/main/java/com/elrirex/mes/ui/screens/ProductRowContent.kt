/*
 * Builds the body of one product card: a header with name, model, code, family and material, an
 * optional merge note, a part-type badge, a line of stock figures and, for managers only, three
 * action chips. It returns a ColumnScope composable lambda instead of emitting UI itself, so the
 * caller places it inside its own Column. The caller owns all dialog and form state as
 * MutableState holders. The chips pass the row and the matching holders to OpenEditorAction,
 * ResetAdjustState or DeleteRowAction, which is how a tap here starts the caller's edit, adjustment or
 * delete flow.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.d
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.theme.BlueInfo
import com.elrirex.mes.ui.theme.GrayMuted
import com.elrirex.mes.ui.theme.OrangeAccent
import com.elrirex.mes.ui.theme.RedAlert
import com.elrirex.mes.util.qty
import org.json.JSONObject

/**
 * The state parameters form three groups. editing, values, formError and showEditor go to the
 * editor, the five adjust* holders go to the stock adjustment, and deleteTarget goes to deletion.
 * None is read here; each is only forwarded.
 */
private fun productRowContent(
    row: JSONObject,
    editing: MutableState<JSONObject?>,
    values: MutableState<Map<String, String>>,
    formError: MutableState<String?>,
    showEditor: MutableState<Boolean>,
    adjustTarget: MutableState<JSONObject?>,
    adjustType: MutableState<String>,
    adjustQty: MutableState<String>,
    adjustRemark: MutableState<String>,
    adjustError: MutableState<String?>,
    deleteTarget: MutableState<JSONObject?>
): @Composable (ColumnScope.() -> Unit) = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the text column all the width the badge leaves, keeping
                        // the badge at the right edge.
                        Column(Modifier.weight(1f)) {
                            Text(
                                "${row.s("name")} / ${row.s("model")}",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            // A blank family or material falls back to fixed placeholder text, so
                            // the joined line never shows an empty segment between separators.
                            val family = row.s("family").ifBlank { "未填商品全名" }
                            val material = row.s("material").ifBlank { "—" }
                            Text(
                                "${row.s("code")} · $family · $material",
                                fontSize = 11.sp,
                                color = GrayMuted
                            )
                            // alias_model wins: when both alias_model and blank_model are set,
                            // only the alias note appears.
                            if (row.s("alias_model").isNotBlank()) {
                                Text(
                                    "等同成品 ${row.s("alias_model")}（库存合并）",
                                    fontSize = 11.sp,
                                    color = BlueInfo
                                )
                            } else if (row.s("blank_model").isNotBlank()) {
                                Text(
                                    "共用毛坯 ${row.s("blank_model")}（毛坯合并）",
                                    fontSize = 11.sp,
                                    color = OrangeAccent
                                )
                            }
                        }
                        // Only a part_type of exactly "standard" gives the released badge. Any
                        // other value, blank included, shows pending with the non-standard label.
                        StatusBadge(
                            if (row.s("part_type") == "standard") "released" else "pending",
                            if (row.s("part_type") == "standard") "标准件" else "非标件"
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "成品 ${row.d("stock").qty()} · 毛坯 ${row.d("blank_stock").qty()} · 安全 ${row.d("min_stock").qty()} · 单重 ${row.d("weight").qty()}kg",
                        fontSize = 11.sp,
                        color = GrayMuted
                    )
                    if (Session.isManager()) {
                        // This row is drawn only when Session.isManager() is true, so other users
                        // see the card with no actions.
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            ActionChip("编辑") {
                                OpenEditorAction(row, editing, values, formError, showEditor)()
                            }
                            ActionChip("库存调整") {
                                ResetAdjustState(
                                    row,
                                    adjustTarget,
                                    adjustType,
                                    adjustQty,
                                    adjustRemark,
                                    adjustError
                                )()
                            }
                            // The delete chip takes RedAlert as its colour, and DeleteRowAction gets
                            // only the row and deleteTarget.
                            ActionChip("删除", RedAlert) {
                                DeleteRowAction(row, deleteTarget)()
                            }
                        }
                    }
                }
