/*
 * Gives the theme's brand colours extra names for other screens; all are aliases except Ink and
 * CardBg, which add new values.
 */
package com.elrirex.mes.ui.theme

import androidx.compose.ui.graphics.Color

// 小写名：与 Theme.kt 的品牌色是同一组颜色（另成一个文件，免得 JVM 取值方法同名）
val greenPrimary = GreenPrimary
val grayMuted = GrayMuted
val redAlert = RedAlert
val blueInfo = BlueInfo
val orangeAccent = OrangeAccent
val amber = Amber
val pageBg = PageBg

// 员工账号页用的名字，同一组颜色；正文色与卡片底色（同 Theme.kt 的 onSurface / surface）另加
val Green = GreenPrimary
val DangerRed = RedAlert
val TextWarning = Amber
val Muted = GrayMuted
val TextMineSub = GrayMuted
val Ink = Color(0xFF1A1C1E)
val TextMainColor = Ink
val CardBg = Color.White
