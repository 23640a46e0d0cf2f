/*
 * Draws board tabs above period pills, styling each item by comparing it with the passed
 * selection. Taps only report the entry through onBoard or onPeriod, so the caller must store it
 * and pass it back for the highlight to move. The rows and spacers have no wrapping container, so
 * the caller's layout stacks them.
 */
package com.melvitra.swing.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvitra.swing.model.Board
import com.melvitra.swing.model.Period

@Composable
fun BoardPeriodTabs(
    board: Board,
    onBoard: (Board) -> Unit,
    period: Period,
    onPeriod: (Period) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // One tab per Board entry in declaration order; weight(1f) gives each an equal share of
        // the width, e.g. a third each for three entries.
        Board.entries.forEach { b ->
            val sel = b == board
            Column(
                Modifier.weight(1f).clickable { onBoard(b) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    b.zh,
                    color = if (sel) TextHi else TextLow,
                    fontSize = 14.sp,
                    fontWeight = if (sel) FontWeight.Black else FontWeight.Normal,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
                // The underline is 2.dp in Signal when selected and 1.dp in Rule otherwise, so
                // neighbouring underlines meet as one line with the active tab thicker.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(if (sel) 2.dp else 1.dp)
                        .background(if (sel) Signal else Rule),
                )
            }
        }
    }
    Spacer(Modifier.height(18.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
        // Pills keep their natural width with 7.dp gaps, unlike the tabs, which share the full
        // width.
        Period.entries.forEach { p ->
            FilterPill(p.zh, p == period, onClick = { onPeriod(p) })
        }
    }
    Spacer(Modifier.height(28.dp))
}
