/*
 * Lists the session's per-class shot counts as a ranking under a titled rule. When shots were lost
 * in transfer, it adds a warning with the number lost.
 */
package com.melvitra.swing.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvitra.swing.model.Session

/** 出拍分布：各类出拍计数；有丢失时另行提示。 */
@Composable
fun ShotDistribution(
    session: Session,
) {
    Cap("出拍分布")
    Spacer(Modifier.height(4.dp))
    Hairline()
    ClassRanking(session.counts)
    // A missingCount of zero or less hides the warning and its 12dp gap, leaving only the trailing
    // 32dp space.
    if (session.missingCount > 0) {
        Spacer(Modifier.height(12.dp))
        Text(
            "有 ${session.missingCount} 拍在传输中丢失，计数偏低",
            color = Warn, fontSize = 11.sp,
        )
    }
    Spacer(Modifier.height(32.dp))
}
