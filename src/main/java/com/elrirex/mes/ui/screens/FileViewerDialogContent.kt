/*
 * Renders the body of a file preview dialog: a green header row with the file name, a pinch-zoom
 * hint, and share and close buttons, above a content area that shows exactly one view. All content
 * comes from MutableState holders that the caller owns and fills. The content area picks its view
 * from the first state that is set, checked in a fixed order: loading, error, bitmap image, PDF
 * page list, SVG HTML, plain text, then the hint or a placeholder. The only writes visible here
 * are incrementing reload on retry and handing sharing and error to shareFileAction.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.theme.greenPrimary
import kotlinx.coroutines.CoroutineScope

/** 文件预览内容体：标题栏（名/双指缩放提示/分享/关闭）+ 加载/错误/图片/多页/SVG/文本/提示各分支。 */
@Composable
fun FileViewerDialogContent(
    name: String,
    path: String,
    params: Map<String, Any?>,
    fileType: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    text: MutableState<String?>,
    svgHtml: MutableState<String?>,
    image: MutableState<Bitmap?>,
    pages: MutableState<List<Bitmap>>,
    hint: MutableState<String?>,
    reload: MutableState<Int>,
    context: Context,
    scope: CoroutineScope,
    pdfData: MutableState<ByteArray?>,
    sharing: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // 头部栏：标题 + 分享 + 关闭
        Row(
            Modifier.fillMaxWidth().background(greenPrimary).padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
        ) {
            // A blank name falls back to a default title. The 1f weight lets the title take
            // whatever width is left, so the hint and both buttons keep their natural size while a
            // long name is clipped to one line.
            Text(
                name.ifBlank { "文件预览" }, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, modifier = Modifier.weight(1f),
            )
            // 缩放操作提示
            Text("双指缩放", color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp)
            // shareFileAction is called on every recomposition and returns the click handler,
            // built from the current arguments. FileViewerShareLabel reads sharing to choose the
            // button label.
            TextButton(onClick = shareFileAction(scope, sharing, path, params, context, name, fileType, error)) { FileViewerShareLabel(sharing) }
            TextButton(onClick = onDismiss) { Text("关闭", color = Color.White) }
        }
        // The 1f weight gives this box all the height below the header row.
        Box(Modifier.weight(1f).fillMaxWidth().background(Color(0xFFF2F3F3)), contentAlignment = Alignment.TopStart) {
            // The first true branch wins, so the order is a priority. For example, while loading
            // is true, any leftover error, image or text stays hidden.
            when {
                loading.value -> LoadingView("正在加载文件…")
                // The retry lambda is remembered per reload holder, not per value, so it is the
                // same instance across recompositions and increments reload.value by one on each
                // tap. The ?: only satisfies typing, because error.value is read a second time.
                error.value != null -> ErrorView(error.value ?: "", remember(reload) { { reload.value++ } })
                image.value != null -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    // The !! relies on the image check in this branch just above.
                    ZoomableImage(image.value!!, name)
                }
                // PDF：竖排展示每页位图
                pages.value.isNotEmpty() -> LazyColumn(Modifier.fillMaxSize()) {
                    // Each page gets its zero-based index and the total count, for example index 2
                    // of 5 pages, along with the raw pdfData.
                    itemsIndexed(pages.value) { index, bmp ->
                        PdfPageItem(bmp, index, pages.value.size, context, pdfData)
                    }
                }
                // SVG 用 WebView 显示
                svgHtml.value != null -> AndroidView(
                    factory = remember(svgHtml) { { ctx: Context -> WebView(ctx).apply { webViewClient = WebViewClient(); settings.apply { javaScriptEnabled = false; setSupportZoom(true); builtInZoomControls = true; displayZoomControls = false }; loadDataWithBaseURL(null, svgHtml.value!!, "text/html", "utf-8", null) } } },
                    modifier = Modifier.fillMaxSize(),
                )
                // Text is shown in a monospace font, with vertical scrolling and no wrapping
                // limit.
                text.value != null -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
                    Text(text.value ?: "", fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
                else -> Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    // Reached only when no loading, error, image, pages, SVG or text state is set.
                    // It shows hint.value if present, otherwise a fixed placeholder.
                    Text(hint.value ?: "暂无内容", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
