package com.elrirex.mes.ui.screens

/**
 * Nothing? allows only null, so every item shares one content type.
 */
private object UsersScreenNullContentType : (Any?) -> Nothing? {

    override fun invoke(it: Any?): Nothing? = null
}
