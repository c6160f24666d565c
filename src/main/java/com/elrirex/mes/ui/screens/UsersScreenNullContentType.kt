package com.elrirex.mes.ui.screens

/**
 * Void? allows only null, so every item shares one content type.
 */
private object UsersScreenNullContentType : Function1<Any?, Void?> {

    override fun invoke(it: Any?): Void? = null
}
