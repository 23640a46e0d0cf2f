/*
 * Draws the session's playback header: a full-width row of three equal-width stat tiles for top
 * speed, average speed and hit count, then a primary full-width button that calls onPlayback. The
 * tiles, spacers and button are emitted as siblings with no wrapping column, so the parent layout
 * decides how they stack.
 */
package com.melvitra.swing.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvitra.swing.model.Session

@Composable
fun PlaybackHeader(
  onPlayback: () -> Unit,
  session: Session,
) {
    // —— 三栏 stat tile ——
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
      StatTile(
        label = "最快",
        value = String.format("%.0f", session.maxSpeed),
        unit = "km/h",
        color = TextHi,
        modifier = Modifier.weight(1f),
      )
      StatTile(
        label = "平均",
        value = String.format("%.0f", session.avgSpeed),
        unit = "km/h",
        color = TextHi,
        modifier = Modifier.weight(1f),
      )
      StatTile(
        label = "击球数",
        value = "${session.hits.size}",
        unit = "",
        color = TextHi,
        modifier = Modifier.weight(1f),
      )
    }
    Spacer(Modifier.height(24.dp))

    ActionButton(
      text = "▶  回放这场球",
      onClick = onPlayback,
      modifier = Modifier.fillMaxWidth(),
      primary = true,
    )
    Spacer(Modifier.height(36.dp))
}
