package com.elrirex.mes.ui.components

/**
 * Pairs the current request state with a callback that reloads it.
 */
class ApiController internal constructor(
    val state: ApiState,
    val refresh: () -> Unit,
    /** Changes on every reload, for effects that follow the list. */
    val refreshKey: Any? = null,
) {
    var page: Int = 1
}
