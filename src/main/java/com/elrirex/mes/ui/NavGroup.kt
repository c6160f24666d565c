package com.elrirex.mes.ui

/** 导航分组 */
data class NavGroup(val title: String, val modules: List<NavItem>, val roles: String = "")
