package com.elrirex.mes.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elrirex.mes.data.i

import org.json.JSONObject

// Renders one conversation row of the messages list; clicking it opens the conversation.
internal class MessageItemContent(
  private val items: List<Any>,
  private val peerId: MutableIntState,
  private val viewMode: MutableState<ViewMode>,
) : @Composable LazyItemScope.(Int) -> Unit {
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
        .clickable { openMessage(c, peerId, viewMode) },
      elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) { MessageCardContent(unread, c) }
  }
}
