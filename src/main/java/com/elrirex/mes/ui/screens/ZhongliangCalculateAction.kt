/*
 * Computes a blank's dimensions and weight from the eight text inputs held in Compose state. Each
 * text is parsed, and any failure stops the run with an error. Otherwise allowances are added, a
 * cylinder volume and a box volume are summed and scaled by density, and the formatted rows are
 * both shown and appended to the shared history list.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.PI
import kotlin.math.pow

// 计算：解析输入 → 校验 → 换算 → 展示结果 → 记录
class ZhongliangCalculateAction(
    private val records: SnapshotStateList<Map<String, String>>,
    private val totalLength: MutableState<String>,
    private val crankLengthBase: MutableState<String>,
    private val crankWidthBase: MutableState<String>,
    private val r1: MutableState<String>,
    private val r2: MutableState<String>,
    private val eccentricity: MutableState<String>,
    private val diameter: MutableState<String>,
    private val density: MutableState<String>,
    private val error: MutableState<String?>,
    private val resultRows: MutableState<Map<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        val totalLengthVal = totalLength.value.toDoubleOrNull()
        val crankLenBase = crankLengthBase.value.toDoubleOrNull()
        val crankWidthBaseVal = crankWidthBase.value.toDoubleOrNull()
        val r1Val = r1.value.toDoubleOrNull()
        val r2Val = r2.value.toDoubleOrNull()
        val eccentricityVal = eccentricity.value.toDoubleOrNull()
        val diameterVal = diameter.value.toDoubleOrNull()
        val densityVal = density.value.toDoubleOrNull()

        // A single null blocks the whole calculation, and clearing resultRows keeps an old weight
        // from showing beside the error.
        if (totalLengthVal == null || crankLenBase == null || crankWidthBaseVal == null || r1Val == null || r2Val == null || eccentricityVal == null || diameterVal == null || densityVal == null) {
            error.value = "请填写全部尺寸后再计算"
            resultRows.value = null
            return
        }

        error.value = null
        // Diameters below 300 get 20 added and others get 30, so 280 becomes 300 and 300 becomes
        // 330.
        val outerDiameter = if (diameterVal < 300) diameterVal + 20 else diameterVal + 30
        // This reduces to totalLength minus crankLengthBase, so 1000 and 200 give 800.
        val outerLength = totalLengthVal - (crankLenBase + 20) + 20
        val crankLength = crankLenBase + 20
        val crankHeight = r1Val + r2Val - eccentricityVal + 20
        val crankWidth = crankWidthBaseVal + 20
        // Dividing by 20 gives a radius scaled by a tenth, so diameter 300 and length 800 give
        // PI*15²*80, about 56548.7.
        val outerVolume = PI * (outerDiameter / 20.0).pow(2.0) * (outerLength / 10.0)
        // Each edge is scaled by a tenth, so 220, 120 and 100 give 22*12*10 = 2640.
        val crankVolume = (crankLength / 10.0) * (crankWidth / 10.0) * (crankHeight / 10.0)
        val totalVolume = outerVolume + crankVolume
        // With the two example volumes, the total is about 59188.7, and density 7.85 gives about
        // 464.6.
        val weightVal = totalVolume * densityVal / 1000.0

        // The raw text is compared, not the parsed number, so "7.820" gets the second name.
        val materialName = if (density.value == "7.82") "42CrMo" else "45号钢"
        // Locale.US keeps a dot as the decimal separator, and the time is taken from the current
        // clock to the minute.
        val rows = mapOf(
            "outer_length" to String.format(Locale.US, "%.3f", outerLength),
            "outer_diameter" to String.format(Locale.US, "%.3f", outerDiameter),
            "crank_length" to String.format(Locale.US, "%.3f", crankLength),
            "crank_width" to String.format(Locale.US, "%.3f", crankWidth),
            "crank_height" to String.format(Locale.US, "%.3f", crankHeight),
            "material" to materialName,
            "weight" to String.format(Locale.US, "%.3f", weightVal),
            "time" to SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date()),
        )
        // The same map instance goes into resultRows and into records.
        resultRows.value = rows

        // 每次成功计算都写入历史记录。
        records.add(rows)
    }
}
