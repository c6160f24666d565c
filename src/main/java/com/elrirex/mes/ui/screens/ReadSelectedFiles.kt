package com.elrirex.mes.ui.screens

import android.content.Context
import android.net.Uri

class ReadSelectedFiles(
    private val uris: List<Uri>,
    private val context: Context
) : () -> List<Triple<ByteArray, String, String>> {

    /**
     * Unreadable uris are dropped, so the list may be shorter or empty.
     */
    override fun invoke(): List<Triple<ByteArray, String, String>> =
        uris.mapNotNull { uri -> context.readUri(uri) }
}
