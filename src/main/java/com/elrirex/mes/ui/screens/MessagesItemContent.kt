/*
 * Renders one chat message bubble in a lazy list, picked by index from a shared list of JSON
 * messages. A message whose from_user_id matches Session.userId is pushed to the right on the
 * primary green; any other message sits on the left on light gray. Inside the bubble it stacks, as
 * present, the sender name, an image, the text, a voice row, the time and group read status.
 * Clicking the image passes its URL to PreviewOpener with previewUrlState, and clicking the voice
 * row passes the message and the shared player state to VoicePlayAction. Group and private chats
 * differ through viewModeState, which changes which fields are shown and which image path is
 * built.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.theme.blueInfo
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.orangeAccent
import com.elrirex.mes.util.dateTimeText
import org.json.JSONObject

/**
 * Holds the state that every row shares, so a change written by one row, such as a new playing id,
 * recomposes each row that reads it.
 */
class MessagesItemContent(
    private val items:           List<JSONObject>,
    private val viewModeState:   MutableState<ChatViewMode>,
    private val previewUrlState: MutableState<String?>,
    private val context:         Context,
    private val playerState:     MutableState<MediaPlayer?>,
    private val playingIdState:  MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val m = items[index]
        // Decides alignment, bubble color and text colors for the whole row.
        val isMe = m.i("from_user_id") == Session.userId
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
            verticalAlignment     = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .background(if (isMe) greenPrimary else Color(0xFFF1F3F5), RoundedCornerShape(10.dp))
                    .padding(10.dp)
            ) {
                Column {
                    // The sender name is drawn only for other people's messages in group chat,
                    // since a private chat has a single other party.
                    if (!isMe && viewModeState.value == ChatViewMode.GroupChat) {
                        Text(
                            m.s("from_name"),
                            color = blueInfo, fontSize = 12.sp, fontWeight = FontWeight.Medium
                        )
                    }
                    val ip = m.s("image_path")
                    // The literal text "null" counts as no image, just like a blank value.
                    if (ip.isNotBlank() && ip != "null") {
                        // The id is the same in both modes, but the path prefix must match the
                        // mode, so a group message is loaded from group_chat_image and a private
                        // one from chat_image.
                        val url = Api.fileUrl(
                            if (viewModeState.value == ChatViewMode.GroupChat)
                                "group_chat_image/${m.i("id")}"
                            else
                                "chat_image/${m.i("id")}"
                        )
                        AsyncImage(
                            model = url, contentDescription = "聊天图片",
                            modifier = Modifier
                                .width(180.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(onClick = remember(url) { PreviewOpener(url, previewUrlState) }),
                            contentScale = ContentScale.FillWidth
                        )
                    }
                    val content = m.s("content")
                    if (content.isNotBlank()) {
                        Text(content, color = if (isMe) Color.White else Color.Black, fontSize = 16.sp)
                    }
                    val ap = m.s("audio_path")
                    // Uses the same rule as the image: blank or the text "null" means there is no
                    // voice clip.
                    if (ap.isNotBlank() && ap != "null") {
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .clickable(onClick = VoicePlayAction(m, context, playerState, playingIdState, viewModeState))
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                if (playingIdState.intValue == m.i("id"))
                                    Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                contentDescription = "播放语音",
                                modifier = Modifier.size(20.dp),
                                tint = if (isMe) Color.White else greenPrimary
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                "${m.i("audio_duration").coerceAtLeast(1)}\u2033 语音",
                                color = if (isMe) Color.White else Color.Black,
                                fontSize = 15.sp
                            )
                        }
                    }
                    Row(
                        modifier           = Modifier.padding(top = 2.dp),
                        verticalAlignment  = Alignment.CenterVertically
                    ) {
                        Text(
                            dateTimeText(m.s("created_at")),
                            color    = if (isMe) Color.White.copy(0.7f) else grayMuted,
                            fontSize = 11.sp
                        )
                        if (viewModeState.value == ChatViewMode.GroupChat) {
                            val readCount   = m.i("read_count")
                            val unreadCount = m.i("unread_count")
                            Spacer(Modifier.width(6.dp))
                            Text(
                                if (unreadCount > 0) "已读$readCount · 未读$unreadCount" else "已读$readCount",
                                color    = if (isMe) Color.White.copy(0.7f) else grayMuted,
                                fontSize = 11.sp
                            )
                        }
                    }
                    if (viewModeState.value == ChatViewMode.GroupChat) {
                        val unreadNames = m.s("unread_user_names")
                        val unreadCount = m.i("unread_count")
                        // The names line needs text that is neither blank nor "null" and a
                        // positive unread count, so names left over after everyone has read the
                        // message are hidden.
                        if (unreadNames.isNotBlank() && unreadNames != "null" && unreadCount > 0) {
                            Text(
                                unreadNames,
                                color    = orangeAccent,
                                fontSize = 11.sp,
                                modifier = Modifier.padding(top = 2.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
