/*
 * Toggles voice playback through one shared MediaPlayer state. Each tap first releases the current
 * player. It then either stops, if that clip was already playing, or streams the clip from the
 * audio path that matches the chat type.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.i
import com.elrirex.mes.util.toast
import org.json.JSONObject

/** Plays the voice clip described by [m]. */
internal class VoicePlayAction(
    private val m: JSONObject,
    private val ctx: Context,
    private val player: MutableState<MediaPlayer?>,
    private val playingId: MutableIntState,
    private val viewMode: MutableState<ChatViewMode>
) : () -> Unit {
    override fun invoke() {
        playVoice(ctx, player, playingId, viewMode, m)
    }
}

/** 播放语音：再点正在播放的那条则停止；播完自动复位。 */
internal fun playVoice(ctx: Context, player: MutableState<MediaPlayer?>, playingId: MutableIntState, viewMode: MutableState<ChatViewMode>, m: JSONObject) {
    val id = m.i("id")
    player.value?.release()
    player.value = null
    // Tapping the clip that is playing only stops it, and a playingId of 0 means nothing is
    // playing.
    if (playingId.intValue == id) { playingId.intValue = 0; return }
    val path = if (viewMode.value == ChatViewMode.GroupChat) "group_chat_audio/$id" else "chat_audio/$id"
    runCatching {
        player.value = MediaPlayer().apply {
            setDataSource(ctx, Uri.parse(Api.fileUrl(path)))
            setOnPreparedListener { it.start() }
            setOnCompletionListener {
                it.release()
                // The identity check stops a finished player that has already been replaced from
                // resetting a newer clip's state.
                if (player.value === it) { player.value = null; playingId.intValue = 0 }
            }
            prepareAsync()
        }
        // Set only if the player was built without throwing; on failure nothing is marked as
        // playing.
        playingId.intValue = id
    }.onFailure { toast(ctx, "无法播放语音") }
}
