/*
 * Computes a crankshaft weight entirely on the device from eight text inputs, holding every input,
 * the latest result and a history of past results as state at screen level.
 * ZhongliangScreenContent receives all the holders, while calculateClick and resetClick each build
 * a one-shot action object over them and run it at once. Below the inputs the screen shows the
 * result map's seven values and one line per stored record.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.ui.components.KVRow
import com.elrirex.mes.ui.components.SectionTitle

/** 曲轴重量计算：本地计算，不请求服务器 */
@Composable
fun ZhongliangScreen() {
    val totalLength = remember { mutableStateOf("") }
    val crankLengthBase = remember { mutableStateOf("") }
    val crankWidthBase = remember { mutableStateOf("") }
    val r1 = remember { mutableStateOf("") }
    val r2 = remember { mutableStateOf("") }
    val eccentricity = remember { mutableStateOf("") }
    val diameter = remember { mutableStateOf("") }
    // Density starts prefilled with 7.85 while every other input starts empty.
    val density = remember { mutableStateOf("7.85") }
    // Each record is a map; the history line reads time, material and weight, and a missing key
    // prints as null in the template.
    val records = remember { mutableStateListOf<Map<String, String>>() }
    val error = remember { mutableStateOf<String?>(null) }
    // Null until a calculation produces a result; while null the whole result section is hidden.
    val resultRows = remember { mutableStateOf<Map<String, String>?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ZhongliangScreenContent(totalLength, crankLengthBase, crankWidthBase, r1, r2, eccentricity, diameter, density, records, error, resultRows)
        resultRows.value?.let { row ->
            SectionTitle("计算结果")
            // getValue throws if a key is absent, so the result map must carry all seven keys read
            // here.
            KVRow("外圆长度", row.getValue("outer_length"))
            KVRow("外圆直径", row.getValue("outer_diameter"))
            KVRow("曲拐长度", row.getValue("crank_length"))
            KVRow("曲拐宽度", row.getValue("crank_width"))
            KVRow("曲拐高度", row.getValue("crank_height"))
            KVRow("材料", row.getValue("material"))
            KVRow("重量(kg)", row.getValue("weight"))
        }
        if (records.isNotEmpty()) SectionTitle("计算记录")
        records.forEach { r -> Text("${r["time"]}  ${r["material"]}  ${r["weight"]} kg", fontSize = 13.sp) }
    }
}

/**
 * A new action object is built on each call and invoked immediately; nothing is kept between
 * clicks.
 */
fun calculateClick(
    records: SnapshotStateList<Map<String, String>>, totalLength: MutableState<String>, crankLengthBase: MutableState<String>,
    crankWidthBase: MutableState<String>, r1: MutableState<String>, r2: MutableState<String>, eccentricity: MutableState<String>,
    diameter: MutableState<String>, density: MutableState<String>, error: MutableState<String?>, resultRows: MutableState<Map<String, String>?>,
) = ZhongliangCalculateAction(records, totalLength, crankLengthBase, crankWidthBase, r1, r2, eccentricity, diameter, density, error, resultRows)()

/**
 * Reset takes neither density nor records, so the density value and the history survive a reset.
 */
fun resetClick(
    totalLength: MutableState<String>, crankLengthBase: MutableState<String>, crankWidthBase: MutableState<String>, r1: MutableState<String>,
    r2: MutableState<String>, eccentricity: MutableState<String>, diameter: MutableState<String>,
    resultRows: MutableState<Map<String, String>?>, error: MutableState<String?>,
) = ZhongliangResetAction(totalLength, crankLengthBase, crankWidthBase, r1, r2, eccentricity, diameter, resultRows, error)()

@Composable
fun ZhongliangCalculateLabel() = Text("计算")

@Composable
fun ZhongliangResetLabel() = Text("重置")
