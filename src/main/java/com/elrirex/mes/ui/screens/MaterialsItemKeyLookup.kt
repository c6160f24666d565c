package com.elrirex.mes.ui.screens

import org.json.JSONObject

// Maps a list index to the key of the item at that position
class MaterialsItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of returning null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
