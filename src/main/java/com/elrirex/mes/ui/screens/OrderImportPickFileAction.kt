package com.elrirex.mes.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/** Opens the text file picker for the order import flow. */
internal class OrderImportPickFileAction(
    private val fileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) : () -> Unit {
    /**
     * The Excel MIME type is listed because some providers tag CSV files with it.
     */
    override fun invoke() { fileLauncher.launch(arrayOf("text/*", "text/plain", "text/csv", "application/vnd.ms-excel")) }
}
