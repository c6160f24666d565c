/*
 * Launches the given picker limited to image and video MIME types; picked Uris arrive through the
 * launcher's own callback.
 */
package com.elrirex.mes.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickMediaAction(private val pickLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>) : () -> Unit {
    override fun invoke() = pickLauncher.launch(arrayOf("image/*", "video/*"))
}
