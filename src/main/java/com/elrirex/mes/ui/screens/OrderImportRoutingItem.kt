/*
 * Shows a select field for the default routing, with options built from the "routings" list in the
 * options API data and the current choice read from routingIdState.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elrirex.mes.data.getObjectList
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.SelectField

internal class OrderImportRoutingItem(
    private val optionsApi: ApiController,
    private val routingIdState: MutableState<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Each picker option becomes an id-to-label pair, and selecting one stores its id.
        SelectField(
            "默认工艺路线（未指定时使用）",
            optionsApi.state.data.getObjectList("routings").toPickerOptions().map { it.id to it.label },
            routingIdState.value,
            remember { OrderImportRoutingChangeAction(routingIdState) }
        )
    }
}
