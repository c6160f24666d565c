package com.elrirex.mes.ui.screens

/** CRUD 表单的字段描述。 */
private data class CrudField(
    val key: String,
    val label: String,
    val numeric: Boolean = false,
    val multiline: Boolean = false,
    val status: Boolean = false,
    val defaultValue: String = "",
)
