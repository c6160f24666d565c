/*
 * Downloads drawing files through Api and keeps them on disk. ensure builds the local path with
 * localFile and returns an existing non-empty file at once. Otherwise it fetches the bytes and
 * writes them on the IO dispatcher.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.onIo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 图纸文件的本地缓存，下载到应用私有目录。文件名带上图纸 id，
 * 已缓存的图纸不会重复下载。
 */
object DrawingFiles {

    /**
     * mkdirs runs on every call, so the cache folder is recreated if it was removed.
     */
    private fun dir(context: Context) = File(context.filesDir, "drawings").apply { mkdirs() }

    fun localFile(context: Context, id: Int, fileName: String): File {
        // 落本地前把路径分隔符等非法字符替换掉，免得逃逸出缓存目录。
        val safe = fileName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        return File(dir(context), "${id}_$safe")
    }

    /** 确保图纸文件已缓存到本地，返回本地文件。已缓存则直接复用，不重复下载。 */
    suspend fun ensure(context: Context, drawing: JSONObject): File {
        val id = drawing.i("id")
        val fileName = drawing.s("file_name")
        // A blank file_name falls back to drawing_<id>, so id 7 maps to 7_drawing_7.
        val file = localFile(context, id, fileName.ifBlank { "drawing_$id" })
        // An empty file counts as missing and is downloaded again.
        if (file.exists() && file.length() > 0) return file
        val bytes = onIo { Api.dataBytes("drawings/$id/file") }
        // A write that fails midway deletes its partial file, so the next open downloads again.
        withContext(Dispatchers.IO) { runCatching { file.writeBytes(bytes) }.onFailure { file.delete() }.getOrThrow() }
        return file
    }
}
