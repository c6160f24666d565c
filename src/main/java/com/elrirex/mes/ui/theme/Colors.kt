package com.elrirex.mes.ui.theme

// 小写名：与 Theme.kt 的品牌色是同一组颜色（另成一个文件，免得 JVM 取值方法同名）
val greenPrimary = GreenPrimary
val grayMuted = GrayMuted
val redAlert = RedAlert
val blueInfo = BlueInfo
val orangeAccent = OrangeAccent
val amber = Amber
val pageBg = PageBg
