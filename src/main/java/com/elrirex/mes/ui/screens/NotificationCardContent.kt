/*
 * Draws the body of one notification card from a JSONObject row, inside a column. It shows a type
 * marker coloured by type, a line with the type and status, the title, detail lines for fields
 * that have text, the creation time and an optional tap hint. The status string sets both the
 * status label and the action button on the right. The scope and tick are not used for drawing;
 * they are only passed, with the row, to the confirm and done actions. Type colours and labels
 * come from notifTypeColor and notifTypeLabel.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elrirex.mes.data.s
import com.elrirex.mes.ui.theme.blueInfo
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.orangeAccent

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * It is an extension on ColumnScope, so callers must invoke it from inside a Column's content.
 */
@Composable
internal fun ColumnScope.NotificationCardContent(row: JSONObject, status: String, clickable: Boolean, isPoRef: Boolean, scope: CoroutineScope, tick: MutableIntState) {
    val type = row.s("type")
      Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The 8dp square with a 4dp corner radius draws as a dot, for example blue for "task" and
        // grey for an unknown type.
        Box(modifier = Modifier.size(8.dp).background(notifTypeColor(type), RoundedCornerShape(4.dp))) {}
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives this text column all the width left over after the marker and the
        // trailing button, so long text wraps and does not push the button off the card.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
          Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(text = notifTypeLabel(type), color = notifTypeColor(type), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(6.dp))
            // Only "done" and "confirmed" are matched here, so any other status, even an empty
            // one, is labelled as unconfirmed in orange.
            Text(text = when (status) { "done" -> "已完成"; "confirmed" -> "已确认"; else -> "未确认" }, color = when (status) { "done" -> greenPrimary; "confirmed" -> blueInfo; else -> orangeAccent }, fontSize = 11.sp)
          }
          val title = row.s("title")
          Text(text = title, modifier = Modifier.padding(top = 2.dp), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
          val content = row.s("content")
          if (content.isNotBlank()) { Text(text = content, modifier = Modifier.padding(top = 2.dp), color = grayMuted, fontSize = 12.sp) }
          val orderNo = row.s("order_no")
          val productName = row.s("product_name")
          val model = row.s("model")
          val customerName = row.s("customer_name")
          val remark = row.s("remark")
          if (orderNo.isNotBlank()) {
            Text(text = "工单号：$orderNo", modifier = Modifier.padding(top = 2.dp), color = grayMuted, fontSize = 12.sp)
          }
          // The block runs when either field has text, so fullName is never blank. Examples:
          // "Pump" and "X1" give "Pump X1". "Pump X1" and "X1" keep "Pump X1". A blank name and
          // "X1" give "X1" after the trim. "Pump" and a blank model keep "Pump".
          if (productName.isNotBlank() || model.isNotBlank()) {
            // Append the model only when the product name does not already contain it
            val fullName = if (model.isNotBlank() && !productName.contains(model)) "$productName $model".trim() else productName.ifBlank { model }
            Text(text = "产品：$fullName", modifier = Modifier.padding(top = 2.dp), color = grayMuted, fontSize = 12.sp)
          }
          if (customerName.isNotBlank()) {
            Text(text = "客户：$customerName", modifier = Modifier.padding(top = 2.dp), color = grayMuted, fontSize = 12.sp)
          }
          if (remark.isNotBlank()) {
            Text(text = "备注：$remark", modifier = Modifier.padding(top = 2.dp), color = grayMuted, fontSize = 12.sp)
          }
          // The timestamp is printed as the row holds it, with no formatting.
          Text(text = row.s("created_at"), modifier = Modifier.padding(top = 4.dp), color = grayMuted, fontSize = 11.sp)
          if (clickable) {
            Text(
              text = when {
                // isPoRef is checked before the type, so an "inspect" row with isPoRef true still
                // shows this hint.
                isPoRef -> "点击进行来料检验 ›"
                type == "inspect" -> "点击登记质检 ›"
                else -> "点击查看任务详情与图纸 ›"
              },
              modifier = Modifier.padding(top = 4.dp),
              color = blueInfo,
              fontSize = 11.sp
            )
          }
        }
        // onClick takes the value that ForRow returns, and ForRow is called during composition.
        // Only the exact "unconfirmed" status gets a confirm button, and "confirmed" gets a done
        // button. Any other status, including one labelled unconfirmed above, gets no button.
        when (status) {
          "unconfirmed" -> IconButton(onClick = ConfirmNotificationAction.ForRow(row, scope, tick)) { Icon(Icons.Filled.Check, contentDescription = null) }
          "confirmed" -> IconButton(onClick = DoneNotificationAction.ForRow(row, scope, tick)) { Icon(Icons.Filled.CheckCircle, contentDescription = null) }
          else -> {}
        }
      }
}

/** 通知类型的标记色 */
internal fun notifTypeColor(type: String): Color = when (type) {
    "task" -> blueInfo
    "inspect" -> orangeAccent
    else -> grayMuted
}

/** 通知类型的名称 */
internal fun notifTypeLabel(type: String): String = when (type) {
    "task" -> "派工"
    "inspect" -> "质检"
    else -> "通知"
}
