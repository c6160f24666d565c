/*
 * Key function that gives null for every item passed in.
 */
package com.elrirex.mes.ui.screens

object MaterialsItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
