package com.elrirex.mes.ui.screens

// Default content type for list items: none.
private object TasksScreenNullContentType : (Any?) -> Nothing? {
    /**
     * Every item reports the same null type, so all items share one reuse pool.
     */
    override fun invoke(it: Any?): Nothing? = null
}
