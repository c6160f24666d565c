/*
 * Formats quantities, money, dates and percentages for display, and shows short toasts. Date
 * helpers slice "yyyy-MM-dd…" text instead of parsing it, and blank or literal "null" input
 * becomes a dash.
 */
package com.elrirex.mes.util

import android.content.Context
import android.widget.Toast
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

fun qty(value: Double): String {
    if (value.isNaN() || value.isInfinite()) return "0"
    // Values within 1e-5 of a whole number print as integers, so 2.000004 gives "2". Others round
    // half-up to three decimals and drop trailing zeros, so 1.23456 gives "1.235".
    return if (abs(value - Math.round(value)) < 1e-5) Math.round(value).toString()
    else BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}

@JvmName("qtyOf")
fun Double.qty(): String = qty(this)

fun money(value: Double): String = String.format(Locale.CHINA, "%,.2f", value)

fun dateText(value: String?): String = if (value.isNullOrBlank() || value == "null") "—" else value.take(10)

@JvmName("dateTextOf")
fun String.dateText(): String = dateText(this)

// 去掉年份，保留 "MM-dd HH:mm" 或 "MM-dd"
fun dateTimeText(value: String?): String =
    if (value.isNullOrBlank() || value == "null") "—"
    else if (value.length >= 16) value.substring(5, 16)
    else if (value.length >= 10) value.substring(5, 10)
    else value

fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

fun monthStart(): String = today().take(8) + "01"

/**
 * A zero or negative total gives "0%" rather than dividing; 1 of 3 gives "33.3%".
 */
fun percent(part: Double, total: Double): String = if (total <= 0) "0%" else String.format(Locale.CHINA, "%.1f%%", part / total * 100)

fun toast(context: Context, msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
