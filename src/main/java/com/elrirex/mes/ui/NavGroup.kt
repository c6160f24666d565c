package com.elrirex.mes.ui

/** 导航分组 */
data class NavGroup(val title: String, val items: List<NavItem>)
