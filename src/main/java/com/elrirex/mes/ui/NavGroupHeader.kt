/*
 * Draws a NavGroup's title as a small muted header in a lazy list item.
 */
package com.elrirex.mes.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.ui.theme.grayMuted

class NavGroupHeader(
    private val group: NavGroup,
) {
    @Composable
    fun LazyItemScope.Render() {
        // Padding order is start 18dp, top 14dp, end 0dp, bottom 4dp.
        Text(group.title, modifier = Modifier.padding(18.dp, 14.dp, 0.dp, 4.dp), color = grayMuted, fontSize = 11.sp)
    }
}
