/*
 * Maps any argument, including null, to null and never returns anything else.
 */
package com.elrirex.mes.ui.screens

private class NullItemContentType : (Any?) -> Nothing? {

    override fun invoke(it: Any?): Nothing? = null

}
