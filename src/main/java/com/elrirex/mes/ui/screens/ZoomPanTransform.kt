/*
 * Applies pinch and drag gestures to the image's scale and offset state.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ZoomPanTransform(
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>
) : (Float, Offset, Float) -> Unit {
    override fun invoke(
        zoomChange: Float,
        panChange: Offset,
        rotationChange: Float
    ) {
        scale.value = (scale.value * zoomChange).coerceIn(1f, 5f)
        // A scale of 4 times a zoom of 2 is capped at 5. Back at scale 1, the pan resets to zero.
        offset.value = if (scale.value > 1f) offset.value + panChange else Offset.Zero
    }
}
