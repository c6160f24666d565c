package com.elrirex.mes.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.CardBox
import org.json.JSONObject

private class TasksScreenItemContent(
    private val items: List<JSONObject>,
    private val detailTaskId: MutableState<Int?>,
    private val startTask: MutableState<JSONObject?>,
    private val reportTask: MutableState<JSONObject?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        val task = items[index]
        // Only an exact "in_progress" status gets the highlighted background; every other status
        // stays white.
        val inProgress = task.s("status") == "in_progress"
        // A task counts as outsourced only when is_outsource equals 1; any other value does not.
        val outsourced = task.i("is_outsource") == 1
        CardBox(
            color = if (inProgress) Color(0xFFE8F8EF) else Color.White,
            content = TasksScreenItemCardContent(outsourced, task, detailTaskId, startTask, reportTask)
        )
    }
}
