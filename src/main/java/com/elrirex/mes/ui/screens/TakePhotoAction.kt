/*
 * Starts a photo capture into the app cache. Without camera permission it only asks for permission
 * and stops. With permission it creates a file, exposes it through FileProvider, stores its Uri in
 * pendingPhotoUri and launches the camera on it. TakePhotoAction bundles the same four arguments
 * into a no-argument callback.
 */
package com.elrirex.mes.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

private class TakePhotoAction(
    private val context: Context,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingPhotoUri: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() = takePhoto(context, cameraPermissionLauncher, cameraLauncher, pendingPhotoUri)
}

/** 拍照：先要相机权限（授权后由权限回调再调一次），照片写到缓存目录的 Uri，结果交给 cameraLauncher。 */
internal fun takePhoto(
    context: Context,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingPhotoUri: MutableState<Uri?>
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        return
    }
    // The millisecond timestamp gives each capture its own file, and mkdirs creates the photos
    // folder on first use.
    val file = File(context.cacheDir, "photos/photo_${System.currentTimeMillis()}.jpg").apply { parentFile?.mkdirs() }
    // The authority string must match a FileProvider declared under the package name plus
    // ".fileprovider", or this call throws.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    // The Uri is saved before launching because the camera result is only a Boolean and does not
    // say where the image went.
    pendingPhotoUri.value = uri
    cameraLauncher.launch(uri)
}
