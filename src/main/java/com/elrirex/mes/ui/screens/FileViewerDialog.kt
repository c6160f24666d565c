/*
 * Previews a server file in a full-width dialog and lets the user share it or open a PDF in
 * another app. FileViewerDialog fetches the bytes with Api.dataBytes off the main thread, picks a
 * preview kind with fileKind, and writes the decoded result into one of several states (image,
 * pages, svgHtml, text or hint) that FileViewerDialogContent reads. Changing reload reruns the
 * fetch. Sharing fetches the file again and hands it over through cachedUri, which writes it to
 * cache/share and returns a FileProvider URI; PdfPageItem reuses cachedUri with the PDF bytes kept
 * from the preview.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.elrirex.mes.data.Api
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import com.elrirex.mes.ui.theme.grayMuted
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 文件预览：用 Api.dataBytes(path, params) 取文件，按类型（文件名后缀，或 fileType 的后缀/MIME）
 * 解成图片、PDF 页、SVG 或文本，交给 FileViewerDialogContent 显示。检验资料、发货附件共用。
 */
@Composable
fun FileViewerDialog(name: String, path: String, params: Map<String, Any?> = emptyMap(), fileType: String = "", onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val text = remember { mutableStateOf<String?>(null) }
    val svgHtml = remember { mutableStateOf<String?>(null) }
    val image = remember { mutableStateOf<Bitmap?>(null) }
    val pages = remember { mutableStateOf<List<Bitmap>>(emptyList()) }
    val hint = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableStateOf(0) }
    val pdfData = remember { mutableStateOf<ByteArray?>(null) }
    val sharing = remember { mutableStateOf(false) }

    // Reruns the whole fetch and decode when path, params or the reload counter change.
    LaunchedEffect(path, params, reload.value) {
        loading.value = true
        error.value = null
        val result = runCatching {
            // Any exception from the fetch or the decoding below is caught by runCatching and
            // shown as the error.
            val bytes = onIo { Api.dataBytes(path, params) }
            when (fileKind(name, fileType)) {
                "image" -> {
                    // decodeByteArray returns null instead of throwing on data it cannot decode,
                    // which is why the null check sets a hint.
                    image.value = onIo { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                    if (image.value == null) hint.value = "图片无法解析"
                }
                "pdf" -> {
                    // The raw bytes are kept so the last page can offer to open the whole PDF in
                    // another app.
                    pdfData.value = bytes
                    pages.value = onIo { renderPdfPages(context, bytes) }
                }
                "svg" -> svgHtml.value = "<html><body style=\"margin:0\">" + String(bytes, Charsets.UTF_8) + "</body></html>"
                "text" -> text.value = String(bytes, Charsets.UTF_8)
                else -> hint.value = "该格式暂不支持预览，可点「分享」用其他应用打开"
            }
        }
        // Loading is cleared on success and failure alike, before any error is recorded.
        loading.value = false
        result.onFailure { error.value = it.readable() }
    }

    // Turning off the platform default width lets the dialog use the full screen width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        FileViewerDialogContent(
            name, path, params, fileType, loading, error, text, svgHtml, image, pages, hint, reload,
            context, scope, pdfData, sharing, onDismiss,
        )
    }
}

/** 预览方式：svg / pdf / image / text，认不出为空。 */
private fun fileKind(name: String, fileType: String): String {
    // "image/jpeg" and "jpeg" both come down to "jpeg"; "image/svg+xml" to "svg+xml".
    val keys = listOf(name.substringAfterLast('.', ""), fileType).map { it.lowercase().substringAfterLast('/') }
    // Checks run in this order, so an SVG match wins over the rest. Example: name "a.PDF" with
    // empty fileType gives keys ["pdf", ""] and "pdf"; name "report" with fileType "text/plain"
    // gives ["", "plain"] and "text"; no extension and no type give "".
    return when {
        // startsWith also covers the "svg+xml" left over from an "image/svg+xml" type.
        keys.any { it.startsWith("svg") } -> "svg"
        keys.any { it == "pdf" } -> "pdf"
        keys.any { it in listOf("png", "jpg", "jpeg", "gif", "webp", "bmp") } -> "image"
        keys.any { it in listOf("txt", "plain", "csv", "log", "json", "xml") } -> "text"
        else -> ""
    }
}

/** PdfRenderer 逐页渲染成屏幕宽的位图；渲染器（连同它的文件描述符）用完即关。 */
private fun renderPdfPages(context: Context, bytes: ByteArray): List<Bitmap> {
    // PdfRenderer reads from a file descriptor, so the bytes are first written to a temporary file
    // in the cache directory.
    val file = File.createTempFile("preview", ".pdf", context.cacheDir)
    try {
        file.writeBytes(bytes)
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val renderer = try {
            // If construction fails, the renderer never owns the descriptor, so it is closed here
            // before rethrowing.
            PdfRenderer(descriptor)
        } catch (e: Exception) {
            descriptor.close()
            throw e
        }
        // Pages are scaled to the screen width in pixels, and the height keeps the page's
        // proportions with integer division: a 612 x 792 page at width 1080 gives 1080 * 792 / 612
        // = 1397.
        val width = context.resources.displayMetrics.widthPixels
        // Each page is closed by use before the next one opens; PdfRenderer allows only one open
        // page at a time.
        return renderer.use { r ->
            (0 until r.pageCount).map { index ->
                r.openPage(index).use { page ->
                    Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888).apply {
                        // Parts of the page that are not drawn stay transparent, so the bitmap is
                        // filled with white first.
                        eraseColor(android.graphics.Color.WHITE)
                        page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }
    } finally {
        // The temporary file is removed whether rendering succeeded or threw.
        file.delete()
    }
}

/** 分享：重新取一次原文件，存到缓存后交给系统分享面板；失败时显示在预览里。 */
internal fun shareFileAction(
    scope: CoroutineScope,
    sharing: MutableState<Boolean>,
    path: String,
    params: Map<String, Any?>,
    context: Context,
    name: String,
    fileType: String,
    error: MutableState<String?>,
): () -> Unit = {
    if (!sharing.value) {
        // The flag makes repeated taps do nothing while a share is still in progress.
        sharing.value = true
        scope.launch {
            runCatching {
                val bytes = onIo { Api.dataBytes(path, params) }
                // A blank name falls back to "file" so the cached file still gets a name.
                val uri = onIo { cachedUri(context, name.ifBlank { "file" }, bytes) }
                // A fileType containing '/' is taken as the MIME type; otherwise the type is
                // derived from the name's extension, so "a.pdf" with fileType "pdf" uses the
                // mapped PDF type.
                val mime = if ('/' in fileType) fileType else mimeOf(name)
                val intent = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(Intent.createChooser(intent, "分享文件"))
            }.onFailure { error.value = it.readable() }
            // Reset after success or failure, which allows sharing again.
            sharing.value = false
        }
    }
}

/** 存到缓存 share 目录，返回 FileProvider 地址。 */
private fun cachedUri(context: Context, name: String, bytes: ByteArray): Uri {
    // Characters not allowed in file names become underscores: "a/b:c.pdf" becomes "a_b_c.pdf".
    val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    // A file with the same name in the share directory is overwritten.
    val file = File(File(context.cacheDir, "share").apply { mkdirs() }, safe)
    file.writeBytes(bytes)
    // getUriForFile throws IllegalArgumentException if no provider with this authority is
    // configured for the share directory.
    return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
}

private fun mimeOf(name: String): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase()) ?: "*/*"

@Composable
internal fun RowScope.FileViewerShareLabel(sharing: MutableState<Boolean>) {
    Text(if (sharing.value) "分享中…" else "分享", color = Color.White)
}

/** 双指缩放、放大后拖动的图片（ZoomPanTransform：1～5 倍）；未放大时单指拖动留给外层滚动。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ZoomableImage(bitmap: Bitmap, name: String) {
    // Scale and offset are changed by the transform callback and applied to the image in
    // graphicsLayer below.
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val state = rememberTransformableState(ZoomPanTransform(scale, offset))
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = name,
        modifier = Modifier.fillMaxWidth().clipToBounds()
            .transformable(state, canPan = { scale.value > 1f })
            .graphicsLayer {
                // Applied as layer properties, so zooming and moving redraw the image without
                // changing its layout size; clipToBounds keeps the enlarged image inside its slot.
                scaleX = scale.value
                scaleY = scale.value
                translationX = offset.value.x
                translationY = offset.value.y
            },
        contentScale = ContentScale.FillWidth,
    )
}

/** PDF 的一页：页码 + 可缩放的页图；最后一页下方可用其他应用打开整份 PDF。 */
@Composable
internal fun PdfPageItem(bmp: Bitmap, index: Int, total: Int, context: Context, pdfData: MutableState<ByteArray?>) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        Text("第 ${index + 1} / $total 页", color = grayMuted, fontSize = 11.sp)
        ZoomableImage(bmp, "第 ${index + 1} 页")
        val data = pdfData.value
        // The button appears only under the last page, and only when the PDF bytes from the
        // preview are still held.
        if (index == total - 1 && data != null) {
            TextButton(onClick = {
                runCatching {
                    // Each tap writes the bytes again to cache/share/preview.pdf, overwriting the
                    // earlier copy.
                    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(cachedUri(context, "preview.pdf", data), "application/pdf")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(Intent.createChooser(intent, "用其他应用打开"))
                }.onFailure { toastShort(context, "没有可以打开此文件的应用") }
            }) { Text("用其他应用打开") }
        }
    }
}
