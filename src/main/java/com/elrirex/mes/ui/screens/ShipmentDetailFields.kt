/*
 * Builds the content of a column for the shipment detail card, as a composable lambda over state
 * the caller owns. Six text fields show and edit the logistics values through setter objects. Two
 * buttons start a photo from the camera or the album, and two more submit or reset the shipment
 * through the given scope, id and api. One shared busy flag disables all four buttons and shows a
 * wait notice while it is true.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.AppTextField
import com.elrirex.mes.ui.theme.GrayMuted
import kotlinx.coroutines.CoroutineScope

// Card content of the shipment detail: logistics fields, photo buttons and submit/reset actions.
@Suppress("FunctionName")
internal fun ShipmentDetailFields(
    driverName: MutableState<String>,
    driverPhone: MutableState<String>,
    plateNo: MutableState<String>,
    dlNo: MutableState<String>,
    vinNo: MutableState<String>,
    logisticRemark: MutableState<String>,
    context: Context,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingPhotoUri: MutableState<Uri?>,
    busy: MutableState<Boolean>,
    pickLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    scope: CoroutineScope,
    id: Int,
    api: ApiController,
): @Composable ColumnScope.() -> Unit = {
    AppTextField("司机姓名", driverName.value, onValueChange = DriverNameSetter(driverName))
    Spacer(Modifier.height(6.dp))
    AppTextField("司机电话", driverPhone.value, onValueChange = DriverPhoneSetter(driverPhone))
    Spacer(Modifier.height(6.dp))
    AppTextField("车牌号", plateNo.value, onValueChange = PlateNoSetter(plateNo))
    Spacer(Modifier.height(6.dp))
    AppTextField("驾驶证号", dlNo.value, onValueChange = DlNoSetter(dlNo))
    Spacer(Modifier.height(6.dp))
    AppTextField("车架号 / 行驶证号", vinNo.value, onValueChange = VinNoSetter(vinNo))
    Spacer(Modifier.height(6.dp))
    AppTextField("物流备注", logisticRemark.value, onValueChange = LogisticRemarkSetter(logisticRemark), singleLine = false)
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Hands both the permission launcher and the camera launcher to takePhoto, together with
        // pendingPhotoUri. The button is disabled while busy is true.
        OutlinedButton(
            onClick = { takePhoto(context, cameraPermissionLauncher, cameraLauncher, pendingPhotoUri) },
            enabled = !busy.value,
        ) { Text("拍照") }
        // The pick launcher takes an array of strings as input and returns a list of Uris, so the
        // album button can yield several images at once.
        OutlinedButton(
            onClick = PickMediaAction(pickLauncher),
            enabled = !busy.value,
        ) { Text("从相册选") }
    }
    Spacer(Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Passes the field states themselves to submitShipment, not copies of their current text,
        // along with busy, id and api.
        OutlinedButton(
            onClick = {
                submitShipment(scope, busy, driverName, driverPhone, plateNo, dlNo, vinNo, logisticRemark, id, context, api)
            },
            enabled = !busy.value,
        ) { Text("提交发货") }
        // Reset gets no field states, only the scope, the busy flag, id, context and api.
        OutlinedButton(onClick = { resetShipment(scope, busy, id, context, api) }, enabled = !busy.value) { Text("清除（未发货）") }
    }
    if (busy.value) {
        // The lambda reads busy.value, so changing busy recomposes the card, shows or hides this
        // notice and toggles every button.
        Spacer(Modifier.height(6.dp))
        Text("处理中，请稍候…", color = GrayMuted, fontSize = 12.sp)
    }
}
