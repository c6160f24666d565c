/*
 * Renders one labelled group of inspection files inside a column. It shows a header with the label
 * and file count, a placeholder when the group is empty, one clickable row per file, and upload
 * controls. The class keeps no state of its own. The caller supplies MutableState holders and
 * activity-result launchers, and every user action passes them to a helper (viewInspectionFile,
 * deleteInspectionFile, startUpload, pickFiles) instead of changing them here. Delete buttons
 * appear only for managers, and the upload row only for managers or inspectors.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.util.dateText
import org.json.JSONObject

/**
 * key and uploadCategory are passed to both startUpload and pickFiles, so the camera and
 * file-picker paths share one category holder.
 */
internal class InspectionDataDetailCardContent(
    private val group: List<JSONObject>,
    private val label: String,
    private val context: Context,
    private val filePath: String,
    private val viewFile: MutableState<JSONObject?>,
    private val deleteFileTarget: MutableState<JSONObject?>,
    private val uploading: MutableState<Boolean>,
    private val key: String,
    private val uploadCategory: MutableState<String>,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingPhotoUri: MutableState<Uri?>,
    private val fileLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
) {
    /**
     * This is an extension on ColumnScope, so the caller must invoke it inside a Column, for
     * example with(card) { Content() }, and the rows stack vertically there.
     */
    @Composable
    fun ColumnScope.Content()
    {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start)
        {
            // weight(1f) gives the label all leftover width, which pushes the file count to the
            // right edge.
            Text(label, Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("${group.size} 个文件", color = grayMuted, fontSize = 11.sp)
        }
        // The placeholder only replaces the file list; the upload row below still renders so the
        // first file can be added.
        if (group.isEmpty()) {
            Text("暂无资料", color = grayMuted, fontSize = 12.sp)
        }
        // Tapping anywhere on a file row hands that file, with context, filePath and viewFile, to
        // viewInspectionFile.
        group.forEach { f ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        viewInspectionFile(
                            f,
                            context,
                            filePath,
                            viewFile
                        )
                    }
                    .padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start) {
                // Example for the detail line: size "1.2 MB", blank uploader and a dash date give
                // just "1.2 MB"; with all three present, they are joined with " · ".
                Column(Modifier.weight(1f)) {
                    Text(s(f, "original_name"), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    // Size, uploader and date, leaving out blank values and the empty-date dash
                    Text(listOfNotNull(s(f, "size_text").ifBlank { null },
                        s(f, "uploader").ifBlank { null }, dateText(s(f, "created_at")).let { if (it == "—") null else it })
                        .joinToString(" · "), color = grayMuted, fontSize = 11.sp)
                }
                // Deleting only passes the file and deleteFileTarget to deleteInspectionFile; the
                // button exists only when Session.isManager() is true.
                if (Session.isManager()) {
                    TextButton(onClick = { deleteInspectionFile(f, deleteFileTarget) }) {
                        Text(
                            "删除"
                        )
                    }
                }
            }
        }
        if (Session.isManager() || Session.isInspector()) {
            Spacer(Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Both upload buttons read uploading.value, so neither can be clicked again until
                // that flag turns false.
                OutlinedButton(
                    onClick = {
                        startUpload(
                            key, uploadCategory, context, cameraPermissionLauncher,
                            cameraLauncher, pendingPhotoUri
                        )
                    }, modifier = Modifier.weight(1f),
                    enabled = !uploading.value
                ) {
                    uploadButtonContent(key, uploading, uploadCategory)
                }
                // The file picker path goes through pickFiles with fileLauncher; the camera path
                // above also needs the permission launcher and pendingPhotoUri.
                OutlinedButton(
                    onClick = { pickFiles(key, fileLauncher, uploadCategory) },
                    modifier = Modifier.weight(1f), enabled = !uploading.value
                )
                {
                    uploadFileText()
                }
            }
        }
    }
}
