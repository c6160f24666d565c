package com.elrirex.mes.ui.screens

/** CRUD 表单的字段描述。 */
data class CrudField(
    val key: String,
    val label: String,
    val numeric: Boolean = false,
    val wide: Boolean = false,
    val status: Boolean = false,
    val defaultValue: String = "",
)
