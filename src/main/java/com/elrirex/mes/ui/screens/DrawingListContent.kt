/*
 * Adds one tappable row per drawing JSON object to a lazy list. Each row shows an icon picked from
 * the file type, the file name, and a muted line with the product model and the upper-cased type.
 * Tapping a row writes that object into viewDrawing, so whatever reads that state sees the
 * selected drawing.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elrirex.mes.data.s
import com.elrirex.mes.ui.theme.blueInfo
import com.elrirex.mes.ui.theme.grayMuted

import org.json.JSONObject

internal class DrawingListContent(
    val drawings: SnapshotStateList<JSONObject>,
    val viewDrawing: MutableState<JSONObject?>
) : (LazyListScope) -> Unit {
    /**
     * Rows follow the order of drawings. No key is given, so rows are identified by position.
     */
    override fun invoke(scope: LazyListScope): Unit = with(scope) { items(drawings) { d ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable {
                        // The whole object is stored, so whoever reads viewDrawing gets every
                        // field the row had.
                        viewDrawing.value = d
                    }, verticalAlignment = Alignment.CenterVertically) {
                        // Lower-casing makes the match ignore case, so "DWG" and "dwg" both pick
                        // the construction icon.
                        val type = d.s("file_type").lowercase()
                        // dwg and dxf share one icon and pdf has its own. Every other value falls
                        // back to the image icon.
                        Icon(
                            when (type) {
                                "dwg" -> Icons.Filled.Construction
                                "dxf" -> Icons.Filled.Construction
                                "pdf" -> Icons.Filled.PictureAsPdf
                                else -> Icons.Filled.Image
                            },
                            contentDescription = null, modifier = Modifier.size(28.dp), tint = blueInfo
                        )
                        Spacer(Modifier.width(8.dp))
                        // weight(1f) gives the text all the width left after the 28 dp icon and
                        // the 8 dp spacer.
                        Column(Modifier.weight(1f)) {
                            Text(d.s("file_name"), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            // The type is upper-cased for display here, so "pdf" shows as "PDF"
                            // after the model and a middle dot.
                            Text(d.s("product_model") + " · " + d.s("file_type").uppercase(),
                                color = grayMuted, fontSize = 11.sp)
                        }
                    }
                } }
}
