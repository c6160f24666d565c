package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

/** Opens the preview of the image at [imageUrl]. */
internal class PreviewOpener(
    private val imageUrl: String,
    private val previewUrl: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The URL captured at construction becomes the one previewed.
        previewUrl.value = imageUrl
    }
}
