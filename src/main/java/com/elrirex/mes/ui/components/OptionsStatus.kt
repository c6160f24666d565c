/*
 * Global holder for a status message and its detail, backed by Compose state so that composables
 * reading either one recompose when it is set.
 */
package com.elrirex.mes.ui.components

import androidx.compose.runtime.mutableStateOf

/** 单例状态提示 */
object OptionsStatus {
    private val messageState = mutableStateOf<String?>(null)
    private val detailState = mutableStateOf<String?>(null)
    var message: String?
        get() = messageState.value
        set(v) { messageState.value = v }
    var detail: String?
        get() = detailState.value
        set(v) { detailState.value = v }
}
