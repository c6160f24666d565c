/*
 * When invoked, uploads the file triples to shipments/{id}/upload through Api and returns its
 * JSON.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.Api
import org.json.JSONObject

internal class UploadShipmentFiles(
    private val id: Int,
    private val files: List<Triple<ByteArray, String, String>>,
) : () -> JSONObject {

    override fun invoke(): JSONObject = Api.uploadFiles("shipments/$id/upload", files)

}
