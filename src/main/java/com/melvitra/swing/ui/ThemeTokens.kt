/*
 * Supplies the bundled font families, fixed text styles, raw colour values and two small
 * composables for labels and dividers. Theme.kt builds its numeral and label styles on Cond and
 * NotoSC and makes NotoSC the default Text font, so these names must stay defined here.
 */
package com.melvitra.swing.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvitra.swing.R

/* ── Type: CJK first, Latin fallback ─────────────────────────────────────── */

val NotoSC = FontFamily(
    Font(R.font.noto_sc_regular, FontWeight.Normal),
    Font(R.font.noto_sc_medium, FontWeight.Medium),
    Font(R.font.noto_sc_black, FontWeight.Black),
)

/**
 * Only SemiBold, Bold and ExtraBold faces are bundled; every Cond style here and in Theme.kt
 * requests ExtraBold.
 */
val Cond = FontFamily(
    Font(R.font.barlow_cond_semibold, FontWeight.SemiBold),
    Font(R.font.barlow_cond_bold, FontWeight.Bold),
    Font(R.font.barlow_cond_extrabold, FontWeight.ExtraBold),
)

val Barlow = FontFamily(
    Font(R.font.barlow_regular, FontWeight.Normal),
    Font(R.font.barlow_medium, FontWeight.Medium),
    Font(R.font.barlow_semibold, FontWeight.SemiBold),
    Font(R.font.barlow_extrabold, FontWeight.ExtraBold),
)

/**
 * Repeats the Cond ExtraBold pattern of Display and NumBig in Theme.kt at larger sizes.
 */
val Hero = TextStyle(fontSize = 128.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Cond, letterSpacing = (-4).sp)
val Big  = TextStyle(fontSize = 46.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Cond, letterSpacing = (-1).sp)
val Num  = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.SemiBold, fontFamily = Barlow)
val HeadZh = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Black, fontFamily = NotoSC, letterSpacing = (-0.5).sp)
val BodyZh = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, fontFamily = NotoSC, lineHeight = 21.sp)

/* ── Colour: cool graphite + single electric volt ────────────────────────── */

val Base  = Color(0xFF0B0C10)
/**
 * Base, Lift, Line, T1–T3 and Volt hold the same values as Ink, Ink2, Rule, TextHi, TextMid,
 * TextLow and Signal in Theme.kt; changing one set leaves the other as it is.
 */
val Lift  = Color(0xFF14161C)
val Line  = Color(0xFF20232B)
val T1 = Color(0xFFFAFBFC)
val T2 = Color(0xFF8B92A0)
val T3 = Color(0xFF474D5A)
val Volt = Color(0xFFD8FF3E)        // THE accent — used sparingly
/**
 * gradeColor picks by band: 75 and above gives Good, 50 to 74 gives Mid (62 lands here), anything
 * lower, negatives included, gives Poor.
 */
val Good = Color(0xFF00E08A)
val Mid  = Color(0xFFFFC53D)
val Poor = Color(0xFFFF4D5E)

/** Score-band colour — volt is reserved for the brand, not for these. */
fun gradeColor(score: Int): Color =
    if (score >= 75) Good else if (score >= 50) Mid else Poor

/**
 * Matches the Eyebrow style in Theme.kt but draws the text directly, defaulting to the dimmest
 * text colour.
 */
@Composable fun Cap(text: String, color: Color = T3) =
    Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.Medium,
        fontFamily = NotoSC, letterSpacing = 2.6.sp)

/** 1dp full-width hairline. */
@Composable fun Hairline(color: Color = Line) =
    Box(Modifier.fillMaxWidth().height(1.dp).background(color))
