package com.elrirex.mes.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.theme.grayMuted

import org.json.JSONObject

// Renders one conversation row of the messages list; clicking it opens the conversation.
internal class ContactItemContent(
  private val items: List<Any>,
  private val peerId: MutableIntState,
  private val viewMode: MutableState<ChatViewMode>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Every entry of items must be a JSONObject, or this cast throws ClassCastException. An index
    // outside items throws IndexOutOfBoundsException.
    val c = items[index] as JSONObject
    val unread = c.i("unread")
    // With no horizontal inset and 3dp above and below each card, neighbouring cards end up 6dp
    // apart.
    Card(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 3.dp)
        .clickable(onClick = OpenPrivateChat(c, peerId, viewMode)),
      elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) { MessageCardContent(unread, c) }
  }
}

/** 会话行：名称、最后一条消息、未读数。 */
@Composable
internal fun ColumnScope.MessageCardContent(unread: Int, c: JSONObject) {
  Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f)) {
      Text(c.s("name"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
      val last = c.s("last_content")
      if (last.isNotBlank()) Text(last, color = grayMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    if (unread > 0) Badge { Text("$unread") }
  }
}
