/*
 * Dismisses the image preview by setting its URL state to null.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearPreviewAction(
    private val previewUrl: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        previewUrl.value = null
    }
}
