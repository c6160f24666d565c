package com.elrirex.mes.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Plays the voice clip described by [m]. */
internal class VoicePlayAction(
    private val m: JSONObject,
    private val ctx: Context,
    private val player: MutableState<MediaPlayer>,
    private val playingId: MutableIntState,
    private val viewMode: MutableState<ChatViewMode>
) : () -> Unit {
    override fun invoke() {
        // The message and the shared player, playing-id and view-mode state all go straight to
        // playVoice.
        playVoice(ctx, player, playingId, viewMode, m)
    }
}
