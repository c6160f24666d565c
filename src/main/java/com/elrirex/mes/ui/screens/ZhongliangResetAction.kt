/*
 * Blanks the seven dimension fields and clears the result and error, so the screen returns to its
 * empty state. Afterwards a calculate call reports missing input until every field is filled
 * again, while density still holds its last text.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

// 重置：清空除密度外的输入和结果，不清空历史记录
class ZhongliangResetAction(
    private val totalLength: MutableState<String>,
    private val crankLengthBase: MutableState<String>,
    private val crankWidthBase: MutableState<String>,
    private val r1: MutableState<String>,
    private val r2: MutableState<String>,
    private val eccentricity: MutableState<String>,
    private val diameter: MutableState<String>,
    private val resultRows: MutableState<Map<String, String>?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * Clearing the error along with the result leaves neither a stale weight nor a stale message
     * on screen.
     */
    override fun invoke() {
        totalLength.value = ""
        crankLengthBase.value = ""
        crankWidthBase.value = ""
        r1.value = ""
        r2.value = ""
        eccentricity.value = ""
        diameter.value = ""
        resultRows.value = null
        error.value = null
    }
}
