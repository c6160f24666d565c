package com.elrirex.mes.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.ChatSocket
import com.elrirex.mes.data.a
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.AppTextField
import com.elrirex.mes.ui.components.SectionTitle
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.util.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

/** 通知带过来的采购单 id，采购与热处理页打开时取走并打开其详情。 */
internal var pendingPurchaseOrderId: Int? = null

/** 消息：会话列表（群聊、联系人）与通知；私聊 / 群聊收发文字、图片、语音，随推送刷新。 */
@Composable
fun MessagesScreen(onOpenModule: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val viewMode = remember { mutableStateOf(ChatViewMode.List) }
    val peerId = remember { mutableIntStateOf(0) }
    val groupId = remember { mutableIntStateOf(0) }
    val contacts = remember { mutableStateListOf<JSONObject>() }
    val groups = remember { mutableStateListOf<JSONObject>() }
    val messages = remember { mutableStateListOf<JSONObject>() }
    val draft = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val previewUrl = remember { mutableStateOf<String?>(null) }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val playingId = remember { mutableIntStateOf(0) }
    val tick = remember { mutableIntStateOf(0) }
    val showMembers = remember { mutableStateOf(false) }
    val groupMembers = remember { mutableStateListOf<JSONObject>() }
    var tab by remember { mutableStateOf("chat") }
    var recordStart by remember { mutableLongStateOf(0L) }
    val voiceFile = remember { File(ctx.cacheDir, "chat_voice.m4a") }
    val listState = rememberLazyListState()
    val isPrivate = viewMode.value == ChatViewMode.PrivateChat

    DisposableEffect(Unit) { ChatMediaDisposer(recorder, player) }
    LaunchedEffect(Unit) { ChatSocket.events.collect(ChatTickCollector(tick)) }
    LaunchedEffect(viewMode.value, tick.intValue) {
        if (viewMode.value == ChatViewMode.List) { loadContacts(scope, contacts, error); loadGroups(scope, groups, error) }
    }
    // 打开会话时载入（群聊先标记已读），之后随推送刷新
    LaunchedEffect(viewMode.value) {
        when (viewMode.value) {
            ChatViewMode.List -> { messages.clear(); return@LaunchedEffect }
            ChatViewMode.PrivateChat -> loadPrivateConversation(scope, peerId, messages)
            ChatViewMode.GroupChat -> { runCatching { onIo(GroupReadMarkRequest(groupId)) }; loadGroupConversation(scope, groupId, messages) }
        }
        ChatSocket.events.collect(ChatMessageCollector(messages, scope, viewMode, peerId, groupId, ctx))
    }
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }

    fun reload() = if (viewMode.value == ChatViewMode.PrivateChat) loadPrivateConversation(scope, peerId, messages)
        else loadGroupConversation(scope, groupId, messages)
    fun sendPath() = if (viewMode.value == ChatViewMode.PrivateChat) "messages/send" else "groups/${groupId.intValue}/send"
    // 图片带上输入框的文字一起发，成功后清空；语音不带
    fun upload(withDraft: Boolean, request: () -> JSONObject) = scope.launch {
        runCatching { onIo(request) }.onSuccess { if (withDraft) draft.value = ""; reload() }.onFailure { toast(ctx, it.readable()) }
    }
    fun startRecording() {
        recorder.value = runCatching {
            @Suppress("DEPRECATION")
            MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(voiceFile.path)
                prepare()
                start()
            }
        }.onFailure { toast(ctx, "无法录音") }.getOrNull()
        recordStart = System.currentTimeMillis()
    }
    fun stopAndSendVoice() {
        val r = recorder.value ?: return
        recorder.value = null
        runCatching { r.stop() }
        r.release()
        val seconds = ((System.currentTimeMillis() - recordStart) / 1000).toInt().coerceAtLeast(1)
        val fields = mutableMapOf("content" to "", "audio_duration" to "$seconds")
        if (viewMode.value == ChatViewMode.PrivateChat) fields["to_user_id"] = "${peerId.intValue}"
        val path = sendPath()
        upload(false) { Api.upload(path, voiceFile.readBytes(), "voice.m4a", "audio/mp4", fields, "audio") }
    }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) upload(true, ChatImageUploadRequest(ctx, uri, viewMode.value == ChatViewMode.PrivateChat, groupId, peerId, draft))
    }
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) startRecording() }

    BackHandler(viewMode.value != ChatViewMode.List) { viewMode.value = ChatViewMode.List }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        if (viewMode.value == ChatViewMode.List) {
            ScrollTabs(listOf("chat" to "消息", "notice" to "通知"), tab) { tab = it }
            if (tab == "notice") {
                NotificationsScreen({ pendingInspectTaskId = it.toString(); onOpenModule("qc_record") }, { pendingTaskId = it; onOpenModule("shopfloor") }, { pendingPurchaseOrderId = it; onOpenModule("purchase_orders") })
            } else {
                ApiErrorText(error.value.ifBlank { null })
                LazyColumn(Modifier.fillMaxSize()) {
                    if (groups.isNotEmpty()) item { SectionTitle("群聊") }
                    items(groups.size) { index ->
                        val g = groups[index]
                        Card(
                            Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable { groupId.intValue = g.i("id"); viewMode.value = ChatViewMode.GroupChat },
                            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                        ) { MessageCardContent(g.i("unread"), g) }
                    }
                    item { SectionTitle("联系人") }
                    val contactRow = ContactItemContent(contacts, peerId, viewMode)
                    items(contacts.size) { contactRow(this, it) }
                }
            }
        } else {
            val title = (if (isPrivate) contacts.firstOrNull { it.i("id") == peerId.intValue } else groups.firstOrNull { it.i("id") == groupId.intValue })?.s("name").orEmpty()
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { viewMode.value = ChatViewMode.List }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                Text(title, Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                if (!isPrivate) ActionChip("成员") { scope.launch { GroupMembersLoader(groupId, groupMembers, showMembers).load() } }
            }
            val bubble = MessagesItemContent(messages, viewMode, previewUrl, ctx, player, playingId)
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
                items(messages.size) { index -> with(bubble) { invoke(index) } }
            }
            AppTextField("输入消息", draft.value, { draft.value = it })
            ActionRow(
                { ActionChip("图片") { pickImage.launch("image/*") } },
                {
                    ActionChip(if (recorder.value == null) "录音" else "停止并发送") {
                        when {
                            recorder.value != null -> stopAndSendVoice()
                            ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> startRecording()
                            else -> askMic.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                },
                {
                    ActionChip("发送", enabled = draft.value.isNotBlank()) {
                        val body = JSONObject().put("content", draft.value.trim())
                        if (isPrivate) body.put("to_user_id", peerId.intValue)
                        val sender = MessageSender(sendPath(), body, draft, viewMode, scope, peerId, messages, contacts, error, groupId, groups, ctx)
                        scope.launch { sender.send() }
                    }
                },
            )
        }
    }

    if (showMembers.value) {
        AlertDialog(
            onDismissRequest = HideMembersAction(showMembers),
            title = { Text("群成员（${groupMembers.size}）") },
            text = { Column { groupMembers.forEach { Text(it.s("real_name"), Modifier.padding(vertical = 4.dp)) } } },
            confirmButton = { TextButton(onClick = HideMembersAction(showMembers)) { Text("关闭") } },
        )
    }
    previewUrl.value?.let { url ->
        Dialog(onDismissRequest = ClearPreviewAction(previewUrl), properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = ClearPreviewAction(previewUrl)), contentAlignment = Alignment.Center) {
                AsyncImage(model = url, contentDescription = "预览图片", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
    }
}

/** 请求成功时用返回的 items 替换 list；失败时记下错误（没有 error 时忽略）。 */
private fun loadInto(scope: CoroutineScope, list: SnapshotStateList<JSONObject>, error: MutableState<String>?, request: () -> JSONObject) {
    scope.launch {
        runCatching { onIo(request) }
            .onSuccess { list.clear(); list.addAll(it.a("items")); error?.value = "" }
            .onFailure { error?.value = it.readable() }
    }
}

internal fun loadPrivateConversation(scope: CoroutineScope, peerId: MutableIntState, messages: SnapshotStateList<JSONObject>) =
    loadInto(scope, messages, null) { Api.get("messages", mapOf("peer_id" to peerId.intValue)) }

internal fun loadGroupConversation(scope: CoroutineScope, groupId: MutableIntState, messages: SnapshotStateList<JSONObject>) =
    loadInto(scope, messages, null) { Api.get("groups/${groupId.intValue}/messages") }

internal fun loadContacts(scope: CoroutineScope, contacts: SnapshotStateList<JSONObject>, error: MutableState<String>) =
    loadInto(scope, contacts, error) { Api.get("messages/contacts") }

internal fun loadGroups(scope: CoroutineScope, groups: SnapshotStateList<JSONObject>, error: MutableState<String>) =
    loadInto(scope, groups, error) { Api.get("groups") }
