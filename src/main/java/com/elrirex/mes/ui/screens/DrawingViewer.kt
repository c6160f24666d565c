/*
 * Shows one drawing, given as a JSONObject, in a full-screen dialog. The file is fetched once per
 * drawing id through DrawingFiles.ensure, and its lowercase type then picks how it is shown. Image
 * types go to a Coil AsyncImage. A PDF goes to PdfPagesView, which opens one PdfRenderer and
 * renders each page to a bitmap only when that page's item is composed. Any other type gets a
 * button that sends a FileProvider uri to an ACTION_VIEW chooser. Images and PDFs both read
 * gestures into a ZoomState through zoomable, and zoomTransform applies that same state to the
 * content.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Size
import com.elrirex.mes.data.PrintJobs
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 图纸查看器。
 * 优先把图纸画在 APP 内：图片 → 可缩放的 AsyncImage；PDF → PdfRenderer 逐页渲染。
 * 其它格式回退到"用其他应用打开"。
 */
@Composable
fun DrawingViewerDialog(drawing: JSONObject, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // loading starts true, so the first frame shows the spinner instead of an empty body before
    // the effect has run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var file by remember { mutableStateOf<File?>(null) }
    // The branches below compare against lowercase extensions, so "PDF" and "pdf" take the same
    // path. The same value is also passed to openFile for the MIME lookup.
    val type = drawing.s("file_type").lowercase()

    // Keyed on drawing.i("id"): a new id reloads and resets the state, while recompositions with
    // the same id do not. runCatching turns a failure in ensure into the error text instead of
    // crashing.
    LaunchedEffect(drawing.i("id")) {
        loading = true
        error = null
        val result = runCatching { DrawingFiles.ensure(context, drawing) }
        loading = false
        result
            .onSuccess { file = it }
            .onFailure { error = it.readable() }
    }

    // Turning off usePlatformDefaultWidth lets the dark column cover the whole screen instead of
    // the platform's narrower dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color(0xFF202124))) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    drawing.s("file_name"),
                    color = Color.White, fontSize = 14.sp,
                    maxLines = 1,
                    modifier = Modifier.weight(1f)
                )
                // 发到电脑打印：打印任务带上图纸的下载地址
                TextButton(onClick = {
                    scope.launch {
                        // The request runs in scope, which is tied to this composable, so closing
                        // the dialog cancels a request still in flight. Success and failure are
                        // both shown only as a toast.
                        runCatching { onIo { PrintJobs.drawing(drawing) } }
                            .onFailure { toastShort(context, it.readable()) }
                            .onSuccess { toastShort(context, "已发送到电脑打印，请保持电脑打印页面打开") }
                    }
                }) { Text("打印", color = Color.White) }
                TextButton(onClick = onDismiss) { Text("关闭", color = Color.White) }
            }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Branches are tried in order: loading and error win over any file, and then the
                // type picks the viewer.
                when {
                    loading -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = greenPrimary)
                        Spacer(Modifier.height(10.dp))
                        Text("图纸加载中…", color = Color.White, fontSize = 13.sp)
                    }
                    error != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("加载失败：$error", color = Color(0xFFFFB4AB), fontSize = 13.sp)
                    }
                    // 图片图纸：可双指捏合缩放、拖动、双击还原
                    file != null && type in listOf("png", "jpg", "jpeg", "gif", "webp", "bmp") -> {
                        val zoom = rememberZoomState()
                        // Gestures are read on the outer Box while the transform is applied to the
                        // image inside it, so touch input stays in the Box's untransformed
                        // coordinates.
                        Box(Modifier.fillMaxSize().zoomable(zoom), contentAlignment = Alignment.Center) {
                            // Size.ORIGINAL asks Coil to decode at full resolution, so zooming in
                            // shows detail instead of enlarging a screen-sized copy.
                            AsyncImage(
                                model = ImageRequest.Builder(context).data(file).size(Size.ORIGINAL).build(),
                                contentDescription = drawing.s("file_name"),
                                modifier = Modifier.fillMaxSize().zoomTransform(zoom),
                                contentScale = ContentScale.Fit
                            )
                        }
                    }
                    // file is a delegated var, which Kotlin cannot smart-cast after the null
                    // check, hence the !!.
                    file != null && type == "pdf" -> PdfPagesView(file!!)
                    file != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("该格式（${type.uppercase()}）暂不支持 APP 内预览", color = Color.White, fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        Text("文件已缓存到手机，可点下方按钮用其他应用打开", color = grayMuted, fontSize = 12.sp)
                        Spacer(Modifier.height(12.dp))
                        TextButton(onClick = { openFile(context, drawing, type) }) {
                            Text("用其他应用打开", color = Color.White)
                        }
                    }
                }
            }
        }
    }
}

/** 用其他应用打开已缓存的图纸文件 */
private fun openFile(context: Context, drawing: JSONObject, type: String) {
    val id = drawing.i("id")
    // The path is rebuilt with DrawingFiles.localFile instead of reusing the loaded File. A blank
    // drawing.s("file_name") falls back to drawing_ plus the id, so id 42 gives drawing_42.
    val file = DrawingFiles.localFile(context, id, drawing.s("file_name").ifBlank { "drawing_$id" })
    // The authority is the package name plus .fileprovider; getUriForFile throws if no provider is
    // declared with that authority.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type) ?: "*/*"
    // The read-grant flag lets the chosen app open the content uri.
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // startActivity throws when no activity can handle the intent; that failure is caught here and
    // shown as a toast.
    runCatching { context.startActivity(Intent.createChooser(intent, "用其他应用打开")) }
        .onFailure { toastShort(context, "没有可以打开此文件的应用") }
}

// ---- 双指捏合缩放 + 单指拖动 + 双击还原 ----

@Composable
private fun rememberZoomState() = remember { ZoomState() }

/** 给任意内容套缩放手势（捏合/拖动/双击）。 */
private fun Modifier.zoomable(zoom: ZoomState): Modifier =
    this
        .pointerInput(Unit) {
            // A double tap returns to scale 1 with no offset. It sits in its own pointerInput,
            // separate from transform detection.
            detectTapGestures(
                onDoubleTap = {
                    zoom.scale = 1f
                    zoom.offset = Offset.Zero
                }
            )
        }
        .pointerInput(Unit) {
            // Each event multiplies the scale by the gesture zoom and clamps it to 1..6. For
            // example, scale 5 with gestureZoom 2 gives 10, which is clamped to 6.
            detectTransformGestures { _, pan, gestureZoom, _ ->
                val newScale = (zoom.scale * gestureZoom).coerceIn(1f, 6f)
                // 以中心为参照：放大倍数变化时按比例联动偏移，再叠加本次拖动
                val factor = newScale / zoom.scale
                // Scaling the old offset by factor keeps the point under the center fixed, and
                // then this event's pan is added. Going from scale 2 to 3 gives factor 1.5, so
                // offset (100, 0) becomes (150, 0) plus pan. factor uses the clamped scale, so at
                // 6x the offset stops growing too.
                zoom.offset = (zoom.offset * factor) + pan
                zoom.scale = newScale
                // A scale within 1% of 1, such as 1.005, snaps to exactly 1 and clears the offset,
                // so content pinched back out returns unshifted.
                if (zoom.scale <= 1.01f) {
                    zoom.scale = 1f
                    zoom.offset = Offset.Zero
                }
            }
        }

/** 按缩放状态做变换（scale+translate）。 */
private fun Modifier.zoomTransform(zoom: ZoomState): Modifier =
    this.graphicsLayer {
        // graphicsLayer scales around the layer's center by default, which matches the
        // center-based offset math in zoomable.
        scaleX = zoom.scale
        scaleY = zoom.scale
        translationX = zoom.offset.x
        translationY = zoom.offset.y
    }

/** PDF 图纸：PdfRenderer 逐页渲染成位图，竖向滚动；外层整体可捏合缩放。 */
@Composable
private fun PdfPagesView(file: File) {
    // problem is checked before renderer below, so a failed load shows the error even though
    // renderer stays null.
    val pageCount = remember { mutableIntStateOf(0) }
    val renderer = remember { mutableStateOf<PdfRenderer?>(null) }
    val problem = remember { mutableStateOf(false) }

    // Closing the renderer also closes the descriptor it was given; the lock waits for a page
    // still rendering.
    DisposableEffect(file.absolutePath) {
        // renderer.value is read only at dispose time, so a renderer set after this effect started
        // is still closed.
        onDispose { renderer.value?.let { synchronized(it) { it.close() } } }
    }
    LaunchedEffect(file.absolutePath) {
        // Opening and parsing the file runs on Dispatchers.IO, and the state writes are made from
        // that thread.
        withContext(Dispatchers.IO) {
            try {
                val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                // If the PdfRenderer constructor throws, for example on a password-protected file,
                // the descriptor has not been handed over yet. It is closed here before the
                // exception is rethrown to the outer catch.
                val opened = try {
                    PdfRenderer(descriptor)
                } catch (e: Throwable) {
                    descriptor.close()
                    throw e
                }
                // pageCount is set before renderer, so the count is already in place when the
                // non-null renderer switches the UI to the list.
                pageCount.intValue = opened.pageCount
                renderer.value = opened
            } catch (e: Throwable) {
                // Every failure, whether opening or parsing, ends in the same message, and the
                // throwable is dropped.
                problem.value = true
            }
        }
    }

    when {
        problem.value -> Text("PDF 解析失败", color = Color(0xFFFFB4AB), fontSize = 13.sp)
        renderer.value == null -> CircularProgressIndicator(color = greenPrimary)
        else -> {
            val context = LocalContext.current
            // Pages render at twice the screen width, capped at 2400 px, to keep detail for
            // zooming. A 1080 px screen gives 2160; a 1440 px screen gives 2880, which is capped
            // to 2400.
            val widthPx = (context.resources.displayMetrics.widthPixels * 2).coerceAtMost(2400)
            val zoom = rememberZoomState()
            Box(Modifier.fillMaxSize().zoomable(zoom), contentAlignment = Alignment.TopStart) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().zoomTransform(zoom),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each page index is a lazy item, so a page is rendered only when its item is
                    // composed.
                    itemsIndexed((0 until pageCount.intValue).toList()) { _, page ->
                        renderer.value?.let { r -> PdfPageImage(r, page, widthPx) }
                    }
                }
            }
        }
    }
}

/**
 * Renders one page at targetWidth pixels on Dispatchers.IO and shows a 120 dp spinner until the
 * bitmap is ready. The state is keyed on renderer and index, so an item reused for a different
 * page starts blank instead of showing the old bitmap.
 */
@Composable
private fun PdfPageImage(renderer: PdfRenderer, index: Int, targetWidth: Int) {
    val bitmap = remember(renderer, index) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(renderer, index) {
        bitmap.value = withContext(Dispatchers.IO) {
            // PdfRenderer 同一时间只能打开一页
            synchronized(renderer) {
                val page = renderer.openPage(index)
                try {
                    // Height keeps the page's aspect ratio. Width 2160 on a 612 x 792 page gives
                    // 2160 * 792 / 612 = 2795.29, which truncates to 2795.
                    val height = (targetWidth.toFloat() * page.height / page.width).toInt()
                    val rendered = Bitmap.createBitmap(targetWidth, height, Bitmap.Config.ARGB_8888)
                    // render draws onto the existing pixels, so filling white first stops pages
                    // with no background from showing through to the dark dialog.
                    rendered.eraseColor(android.graphics.Color.WHITE)
                    page.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    rendered
                } finally {
                    // The page is closed even if render throws, so the next openPage on this
                    // renderer is not refused because a page is still open.
                    page.close()
                }
            }
        }
    }
    bitmap.value?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = "第 ${index + 1} 页",
            modifier = Modifier.fillMaxWidth().background(Color.White),
            contentScale = ContentScale.FillWidth
        )
    } ?: Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = greenPrimary)
    }
}
