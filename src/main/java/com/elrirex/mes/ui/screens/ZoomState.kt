/*
 * Keeps zoom scale and pan offset as observable Compose state, starting at scale 1 with no offset.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/** 缩放与平移状态。 */
internal class ZoomState {
    var scale by mutableFloatStateOf(1f)
    var offset by mutableStateOf(Offset.Zero)
}
