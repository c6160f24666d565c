package com.elrirex.mes.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Every click on the Box sends only the fixed key "work_orders".
 */
@Composable
internal fun DashboardScreen(
    onOpenModule: (String) -> Unit
) {
    // Opens the work order module
    Box(Modifier.clickable { onOpenModule("work_orders") })
}
