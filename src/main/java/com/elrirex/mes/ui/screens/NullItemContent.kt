/*
 * Ignores its argument and returns null for any input, including null.
 */
package com.elrirex.mes.ui.screens

object NullItemContent : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? {
        return null
    }
}
