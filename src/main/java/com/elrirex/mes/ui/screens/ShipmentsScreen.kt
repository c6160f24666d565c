/*
 * Lists shipments and opens one in a detail view. In the detail view, logistics fields are edited,
 * photos or documents are uploaded, and the shipment is submitted, reset or cancelled. Every write
 * goes through shipmentAction: it sets busy, runs the request through withContextIo, shows a toast
 * with the outcome and refreshes the detail api on success. ShipmentDetail owns the field states,
 * busy and the pending camera Uri, and it hands them to ShipmentDetailFields and the activity
 * launchers. The fields reload from the server only when the shipment status changes.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.a
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.ConfirmDialog
import com.elrirex.mes.ui.components.EmptyView
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.SectionTitle
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.components.toastShort
import com.elrirex.mes.ui.theme.pageBg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 发货：发货单列表，点开看明细、填物流信息、拍照/选附件上传、清除或取消 */
@Composable
fun ShipmentsScreen() {
    // A null value shows the list. A shipment id shows that shipment's detail instead.
    val openId = remember { mutableStateOf<Int?>(null) }
    val id = openId.value
    if (id != null) {
        // Back closes the detail and returns to the list instead of leaving the screen.
        BackHandler { openId.value = null }
        ShipmentDetail(id)
        // The list below is not composed while a detail is open.
        return
    }
    val api = rememberApi("shipments")
    when {
        api.state.loading -> LoadingView()
        api.state.error != null -> ErrorView(api.state.error ?: "加载失败", api.refresh)
        else -> {
            // The shipment rows from the list response.
            val rows = api.state.data.a("items")
            LazyColumn(
                Modifier.fillMaxSize().background(pageBg),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The empty message is shown when the server returns no shipments.
                if (rows.isEmpty()) item { EmptyView("暂无发货单") }
                // Tapping a row stores its id in openId, which opens the detail on the next
                // composition.
                items(rows) { row ->
                    CardBox(onClick = OpenShipmentRowAction({ openId.value = it }, row)) { with(ShipmentRowContent(row)) { Content() } }
                }
            }
        }
    }
}

@Composable
private fun ShipmentDetail(id: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each shipment id has its own api, which the actions below refresh.
    val api = rememberApi("shipments/$id")
    // ship has length zero until the first load finishes.
    val ship = api.state.data
    val driverName = remember { mutableStateOf("") }
    val driverPhone = remember { mutableStateOf("") }
    val plateNo = remember { mutableStateOf("") }
    val dlNo = remember { mutableStateOf("") }
    val vinNo = remember { mutableStateOf("") }
    val logisticRemark = remember { mutableStateOf("") }
    // Shared with every action and button, so only one request runs at a time.
    val busy = remember { mutableStateOf(false) }
    val pendingPhotoUri = remember { mutableStateOf<Uri?>(null) }
    // Controls the cancel ConfirmDialog, which ShipmentActionItem opens.
    val showCancel = remember { mutableStateOf(false) }
    // The fields take the saved logistics info when the shipment loads and whenever its status
    // changes (submitted, reset), so a refresh after an upload keeps what is being typed.
    LaunchedEffect(ship.s("status")) {
        driverName.value = ship.s("driver_name")
        driverPhone.value = ship.s("driver_phone")
        plateNo.value = ship.s("plate_no")
        dlNo.value = ship.s("dl_no")
        vinNo.value = ship.s("vin_no")
        logisticRemark.value = ship.s("logistic_remark")
    }
    // TakePicture reports only whether the photo was saved. The Uri kept in pendingPhotoUri is
    // read off the main thread and then uploaded.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = pendingPhotoUri.value
        if (ok && uri != null) scope.launch { uploadFiles(context, scope, busy, id, api, onIo(ReadSelectedFiles(listOf(uri), context))) }
    }
    // Declared as lateinit so that its own result callback can pass it back to takePhoto. It is
    // assigned right away, before any callback can run.
    lateinit var cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
    // When permission is granted, takePhoto is tried again.
    cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) takePhoto(context, cameraPermissionLauncher, cameraLauncher, pendingPhotoUri)
    }
    // A cancelled picker returns an empty list, so nothing is uploaded.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch { PickLauncherUploadAction(uris, context, scope, busy, id, api)() }
    }
    when {
        // Only the first load shows the spinner: a reload after an action keeps the list where it is.
        api.state.loading && ship.length() == 0 -> LoadingView()
        // An error shows ErrorView, whose retry calls refresh.
        api.state.error != null -> ErrorView(api.state.error ?: "加载失败", api.refresh)
        else -> LazyColumn(
            Modifier.fillMaxSize().background(pageBg),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The header card reuses the list row's content.
            item { CardBox { with(ShipmentRowContent(ship)) { Content() } } }
            item { SectionTitle("发货明细") }
            // One card for each line item of the shipment.
            items(ship.a("items")) { line -> CardBox { with(ShipmentDetailRowContent(line)) { invoke() } } }
            item { SectionTitle("物流信息") }
            item {
                CardBox(
                    content = ShipmentDetailFields(
                        driverName, driverPhone, plateNo, dlNo, vinNo, logisticRemark, context,
                        cameraPermissionLauncher, cameraLauncher, pendingPhotoUri, busy, pickLauncher, scope, id, api,
                    ),
                )
            }
            // The Photos and Attachments title appears only when there is at least one file.
            val files = ship.a("files")
            if (files.isNotEmpty()) item { SectionTitle("照片与附件") }
            items(files) { file -> CardBox { ShipmentFileCardContent(file, scope, id, context, api) } }
            // The last item holds the shipment actions, and it receives showCancel so it can open
            // the confirm dialog.
            item { ShipmentActionItem(ship, showCancel) }
        }
    }
    // The dialog is composed in every state, and showCancel alone decides whether it is visible.
    // On confirm, the dialog is closed before the cancel request starts.
    ConfirmDialog(
        showCancel.value, "取消发货", "确定取消发货单 ${ship.s("ship_no")}？", "确定",
        onConfirm = {
            showCancel.value = false
            shipmentAction(scope, busy, { Api.post("shipments/$id/cancel") }, "已取消发货", context, api)
        },
        onDismiss = { showCancel.value = false },
    )
}

/** Runs one shipment request on IO; busy while it runs, then a toast and a reload (or the error as a toast). */
private fun shipmentAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, request: () -> JSONObject, done: String, context: Context, api: ApiController,
) {
    // busy is set before launching, so the buttons are disabled at once.
    busy.value = true
    scope.launch {
        // request runs inside withContextIo, and its outcome comes back as a Result.
        val result = withContextIo(request)
        // busy is reset on both success and failure.
        busy.value = false
        // A failure shows only a toast. A success shows the done text and reloads the shipment.
        result.onFailure { context.toastShort(it.readable()) }.onSuccess {
            context.toastShort(done)
            api.refresh()
        }
    }
}

/** 提交发货：六项物流信息原样提交 */
internal fun submitShipment(
    scope: CoroutineScope, busy: MutableState<Boolean>,
    driverName: MutableState<String>, driverPhone: MutableState<String>, plateNo: MutableState<String>,
    dlNo: MutableState<String>, vinNo: MutableState<String>, logisticRemark: MutableState<String>,
    id: Int, context: Context, api: ApiController,
) {
    // The six fields are sent exactly as typed, with no trimming or checks.
    val body = JSONObject()
        .put("driver_name", driverName.value)
        .put("driver_phone", driverPhone.value)
        .put("plate_no", plateNo.value)
        .put("dl_no", dlNo.value)
        .put("vin_no", vinNo.value)
        .put("logistic_remark", logisticRemark.value)
    // The body is built here, but the request runs inside shipmentAction.
    shipmentAction(scope, busy, ShipmentLogisticsPost(id, body), "已提交发货", context, api)
}

/** 清除物流信息，发货单回到未发货 */
internal fun resetShipment(scope: CoroutineScope, busy: MutableState<Boolean>, id: Int, context: Context, api: ApiController) =
    shipmentAction(scope, busy, { Api.post("shipments/$id/reset") }, "已清除，未发货", context, api)

/** 上传照片/视频到发货单 */
internal fun uploadFiles(
    context: Context, scope: CoroutineScope, busy: MutableState<Boolean>, id: Int, api: ApiController,
    files: List<Triple<ByteArray, String, String>>,
) = shipmentAction(scope, busy, UploadShipmentFiles(id, files), "已上传 ${files.size} 个文件", context, api)

/** 删除发货单的一个附件 */
internal fun deleteFileRequest(id: Int, file: JSONObject): Any =
    Api.post("shipments/$id/delete_file", JSONObject().put("file_id", file.i("id")))
