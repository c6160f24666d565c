/*
 * Builds the app's single light Material 3 theme. The brand colors feed a color scheme, and
 * MesTheme passes that scheme to MaterialTheme along with a fixed typography and four rounded
 * shape sizes. Any composable inside MesTheme reads these values through MaterialTheme. No dark
 * scheme exists, so the same colors apply whatever the system setting.
 */
package com.elrirex.mes.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 品牌色
val GreenPrimary = Color(0xFF0F5132)
val GreenAccent = Color(0xFF1B7A4B)
val GreenSoft = Color(0xFFE6F4EC)
val Amber = Color(0xFFB26A00)
val RedAlert = Color(0xFFB3261E)
val BlueInfo = Color(0xFF1D5FAF)
val GrayMuted = Color(0xFF6B7280)
/**
 * Same ARGB value as Amber, so both render identically.
 */
val OrangeAccent = Color(0xFFB26A00)
val PageBg = Color(0xFFF5F6F7)

/**
 * Roles not set here, such as onTertiary, keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = GreenPrimary,
    onPrimary = Color.White,
    primaryContainer = GreenSoft,
    onPrimaryContainer = GreenPrimary,
    secondary = GreenAccent,
    onSecondary = Color.White,
    tertiary = Amber,
    background = PageBg,
    onBackground = Color(0xFF1A1C1E),
    surface = Color.White,
    onSurface = Color(0xFF1A1C1E),
    surfaceVariant = Color(0xFFEEF1F0),
    onSurfaceVariant = Color(0xFF44474A),
    error = RedAlert,
    outline = Color(0xFFD0D5D3),
)

/**
 * Only these eight slots are overridden, each with just size and weight; display, headline,
 * labelMedium and the rest keep Material 3 defaults.
 */
private val AppTypography = Typography(
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    titleSmall = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
    bodyLarge = TextStyle(fontSize = 15.sp),
    bodyMedium = TextStyle(fontSize = 14.sp),
    bodySmall = TextStyle(fontSize = 12.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
    labelSmall = TextStyle(fontSize = 11.sp),
)

@Composable
fun MesTheme(content: @Composable () -> Unit) {
    // extraLarge is not given, so it keeps the Material default shape.
    MaterialTheme(
        colorScheme = LightColors,
        typography = AppTypography,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(6.dp),
            small = RoundedCornerShape(8.dp),
            medium = RoundedCornerShape(12.dp),
            large = RoundedCornerShape(16.dp),
        ),
        content = content,
    )
}
