/*
 * Callable that, on each invoke, sends the captured file to Api.upload under "tanshan" with the
 * six form values as extra fields and returns the resulting JSONObject.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.Api
import org.json.JSONObject

/**
 * Upload request for a tanshan file. Form values are read when the request is invoked, not when it
 * is built.
 */
internal class TanshanUploadRequest(
    private val file: Triple<ByteArray, String, String>,
    private val archiveNoState: MutableState<String>,
    private val productNameState: MutableState<String>,
    private val modelState: MutableState<String>,
    private val customerNameState: MutableState<String>,
    private val statusState: MutableState<String>,
    private val remarkState: MutableState<String>
) : () -> JSONObject {
    /**
     * file.first supplies the bytes and file.second the file name. The content type is fixed at
     * "text/xml" for every file. The map keys match the ones TanshanFillFormAction reads back from
     * a record.
     */
    override fun invoke(): JSONObject = Api.upload(
        "tanshan",
        file.first,
        file.second,
        "text/xml",
        mapOf(
            "archive_no" to archiveNoState.value,
            "product_name" to productNameState.value,
            "model" to modelState.value,
            "customer_name" to customerNameState.value,
            "status" to statusState.value,
            "remark" to remarkState.value
        )
    )
}
