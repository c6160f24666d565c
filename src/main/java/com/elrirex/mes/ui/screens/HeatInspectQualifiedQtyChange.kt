/*
 * Callback that overwrites the shared qualified-quantity state with each new string it receives.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class HeatInspectQualifiedQtyChange(
    private val qualifiedQty: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        qualifiedQty.value = it
    }
}
