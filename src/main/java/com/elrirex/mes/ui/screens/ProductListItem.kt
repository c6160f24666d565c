/*
 * Draws one card of the product lazy list for the row at a given index. The card shows the name
 * and a code/unit line on the left, with a column of three text buttons on the right. Each button
 * gets a small action object built from the row and the shared MutableState holders it was
 * constructed with. Clicking a button only writes into those holders: it selects the row for the
 * editor, the stock-in form or deletion. This lets the surrounding screen react to the clicks, and
 * the card itself keeps no state of its own.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.CardBox

import org.json.JSONObject

/** 产品列表中的一行卡片，含编辑、库存调整与删除操作。 */
private class ProductListItem(
  private val items: List<JSONObject>,
  private val editing: MutableState<JSONObject?>,
  private val values: MutableState<Map<String, String>>,
  private val formError: MutableState<String?>,
  private val showEditor: MutableState<Boolean>,
  private val adjustTarget: MutableState<JSONObject?>,
  private val adjustType: MutableState<String>,
  private val adjustQty: MutableState<String>,
  private val adjustRemark: MutableState<String>,
  private val adjustError: MutableState<String?>,
  private val deleteTarget: MutableState<JSONObject?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
                                    // index comes from the lazy list and must be within items;
                                    // otherwise this lookup throws.
                                    val row = items[index]
                                    // CardBox wraps the whole row so each product gets its own
                                    // card.
                                    CardBox {
                                        // Vertical centering keeps the button column lined up with
                                        // the two text lines, whatever their heights.
                                        Row(
                                            Modifier.fillMaxWidth(),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            // weight(1f) gives the text column all the width the
                                            // buttons do not take, so long names shrink this side
                                            // and never push the buttons off.
                                            Column(Modifier.weight(1f)) {
                                                // The name line is bold and in onSurface color, so
                                                // it stands out from the smaller code/unit line
                                                // beneath it.
                                                Text(
                                                    row.s("name"),
                                                    color = MaterialTheme.colorScheme.onSurface,
                                                    fontWeight = FontWeight.Bold,
                                                )
                                                // Code and unit are read through s; the line uses
                                                // primary color at 11sp to read as secondary detail.
                                                Text(
                                                    "编码 ${row.s("code")} · 单位 ${row.s("unit")}",
                                                    color = MaterialTheme.colorScheme.primary,
                                                    fontSize = 11.sp,
                                                )
                                            }
                                            // The buttons are stacked with a 2dp gap; this column
                                            // keeps its natural width.
                                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                                // Passes this row together with the editing, values,
                                                // formError and showEditor holders, and leaves the
                                                // editor setup to openProductEditor.
                                                TextButton(
                                                    OpenEditorAction(
                                                        row,
                                                        editing,
                                                        values,
                                                        formError,
                                                        showEditor,
                                                    )
                                                ) {
                                                    Text("展示")
                                                }
                                                // Resets the adjust holders for this row, so the
                                                // stock-in form always opens with type "in" and
                                                // empty fields.
                                                TextButton(
                                                    ResetAdjustAction(
                                                        row,
                                                        adjustTarget,
                                                        adjustType,
                                                        adjustQty,
                                                        adjustRemark,
                                                        adjustError,
                                                    )
                                                ) { Text("入库") }
                                                // Deletion only marks the row in deleteTarget; the
                                                // actual removal happens wherever deleteTarget is
                                                // read.
                                                TextButton(
                                                    DeleteRowAction(row, deleteTarget)
                                                ) {
                                                    // Error color marks the one destructive action on
                                                    // the card.
                                                    Text(
                                                        "删除",
                                                        color = MaterialTheme.colorScheme.error,
                                                    )
                                                }
                                            }
                                        }
                                    }
        }
}
