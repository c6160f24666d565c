/*
 * Wraps a Boolean state holder as a (Boolean) -> Unit callback, so each call replaces the held
 * value with the argument.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class AllowOverproduceChange(
    private val allowOverproduce: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        setAllowOverproduce(allowOverproduce, value)
    }
}

private fun setAllowOverproduce(state: MutableState<Boolean>, value: Boolean) { state.value = value }
