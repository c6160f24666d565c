/*
 * A content-type function that returns null for every item it receives.
 */
package com.elrirex.mes.ui.screens

private class BomsNullContentType : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
