/*
 * Renders, inside the caller's Column, the input form for the crankshaft weight page: seven number
 * fields and a material picker, each bound to a MutableState the caller owns. A row of two
 * equal-width buttons follows: calculate hands every input, plus records, error and resultRows, to
 * calculateClick, while reset hands the dimension states, resultRows and error to resetClick. The
 * current error text is passed to ApiErrorText at the end.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.NumberField
import com.elrirex.mes.ui.components.SelectField
import com.elrirex.mes.ui.theme.grayMuted

/**
 * 曲轴重量计算页的输入区块。
 */
@Composable
fun ColumnScope.ZhongliangScreenContent(
    totalLength: MutableState<String>,
    crankLengthBase: MutableState<String>,
    crankWidthBase: MutableState<String>,
    r1: MutableState<String>,
    r2: MutableState<String>,
    eccentricity: MutableState<String>,
    diameter: MutableState<String>,
    density: MutableState<String>,
    records: SnapshotStateList<Map<String, String>>,
    error: MutableState<String?>,
    resultRows: MutableState<Map<String, String>?>,
) {
    Text("输入毛坯尺寸（单位：毫米）", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Text("按圆柱体 + 立方体体积 × 材料密度估算曲轴重量。", color = grayMuted, fontSize = 11.sp)
    // Each field receives the current string and writes back whatever text it gets, so values stay
    // unparsed strings in state until a click handler reads them.
    NumberField("曲轴总长", totalLength.value, ZhongliangTotalLengthSetter(totalLength))
    NumberField("曲拐基础长度", crankLengthBase.value, ZhongliangCrankLengthBaseSetter(crankLengthBase))
    NumberField("曲拐实际宽度", crankWidthBase.value, ZhongliangCrankWidthBaseSetter(crankWidthBase))
    NumberField("R1", r1.value, ZhongliangR1Setter(r1))
    NumberField("R2", r2.value, ZhongliangR2Setter(r2))
    NumberField("偏心距", eccentricity.value, ZhongliangEccentricitySetter(eccentricity))
    NumberField("曲轴外径实际尺寸", diameter.value, ZhongliangDiameterSetter(diameter))
    // Selecting an option stores only the first element of its pair, the density string such as
    // "7.85", in density.value; the second element is the visible label.
    SelectField(
        "曲轴材料",
        listOf("7.85" to "45号钢（7.85 g/cm³）", "7.82" to "42CrMo（7.82 g/cm³）"),
        density.value,
        ZhongliangDensitySetter(density),
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) on both buttons gives each half of the row's width, minus the 8dp gap.
        Button(
            onClick = { calculateClick(records, totalLength, crankLengthBase, crankWidthBase, r1, r2, eccentricity, diameter, density, error, resultRows) },
            modifier = Modifier.weight(1f),
        ) {
            ZhongliangCalculateLabel()
        }
        // resetClick receives neither density nor records.
        OutlinedButton(
            onClick = { resetClick(totalLength, crankLengthBase, crankWidthBase, r1, r2, eccentricity, diameter, resultRows, error) },
            modifier = Modifier.weight(1f),
        ) {
            ZhongliangResetLabel()
        }
    }
    ApiErrorText(error.value)
}
