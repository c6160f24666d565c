package com.elrirex.mes.ui.screens

/** Item callback that returns null for every item. */
internal object NullItemKey : (Any) -> Any? {
    /**
     * The item is ignored, so every item yields the same null.
     */
    override fun invoke(item: Any): Any? = null
}
