package com.elrirex.mes.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Only captures the context, both launchers and the pending URI; every call passes all of them to
 * takePhoto.
 */
private class TakePhotoAction(
    private val context: Context,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingPhotoUri: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() = takePhoto(context, cameraPermissionLauncher, cameraLauncher, pendingPhotoUri)
}
