/*
 * Releases the chat screen's recorder and player when the owning disposable effect leaves
 * composition.
 */
package com.elrirex.mes.ui.screens

import android.media.MediaPlayer
import android.media.MediaRecorder

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ChatMediaDisposer(
    private val recorder: MutableState<MediaRecorder?>,
    private val player: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // Release media resources
        try { recorder.value?.release() } catch (_: Exception) {}
        // Each release has its own try, so a failing recorder release still lets the player be
        // released.
        try { player.value?.release() } catch (_: Exception) {}
    }
}
