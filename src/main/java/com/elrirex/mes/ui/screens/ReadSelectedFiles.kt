/*
 * When invoked, turns a list of content URIs into (bytes, display name, MIME type) triples,
 * reading each one through the context's ContentResolver.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

class ReadSelectedFiles(
    private val uris: List<Uri>,
    private val context: Context
) : () -> List<Triple<ByteArray, String, String>> {

    /**
     * mapNotNull drops URIs that fail to read, so the result can be shorter than the input or
     * empty.
     */
    override fun invoke(): List<Triple<ByteArray, String, String>> =
        uris.mapNotNull { uri -> context.readUri(uri) }
}

/** 读出所选文件：(内容, 文件名, MIME)；读不到时为 null。 */
fun Context.readUri(uri: Uri): Triple<ByteArray, String, String>? = runCatching {
    val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    // With no cursor or no row, the name falls back to the URI's last path segment, or an empty
    // string.
    val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    } ?: uri.lastPathSegment.orEmpty()
    Triple(bytes, name, contentResolver.getType(uri).orEmpty())
}.getOrNull()
