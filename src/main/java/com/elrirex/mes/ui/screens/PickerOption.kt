package com.elrirex.mes.ui.screens

// An option shown in a picker.
data class PickerOption(val id: String, val label: String, val sub: String = "")
