/*
 * Composable that only delegates to DataToolsScreen with no arguments.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.Composable

@Composable
internal fun DataToolsScreenRestart() = DataToolsScreen()
