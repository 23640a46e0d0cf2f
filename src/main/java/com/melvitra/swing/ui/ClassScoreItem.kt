package com.melvitra.swing.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melvitra.swing.model.StrokeClass

/**
 * 各动作得分：标题、分隔线和按类别的得分列表。
 *
 * Fixed order: title, 4dp gap, rule, then the per-class score list, with 32dp before the next
 * item.
 */
@Composable
fun ClassComparison(
    perClass: Map<StrokeClass, Int>,
) {
    Cap("各动作得分")
    Spacer(Modifier.height(4.dp))
    Hairline()
    ClassScoreList(perClass)
    Spacer(Modifier.height(32.dp))
}
