package com.melvitra.swing.ui

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/*
 * "Instrument" visual language.
 *
 * ONE accent (signal) on a cool graphite surface. Hierarchy comes from type
 * weight and a single hairline rule.
 */

/* ── Colour tokens ──────────────────────────────────────────────────────── */

/** Deepest surface — the page. */
val Ink       = Color(0xFF0B0C10)
/** One step up — a raised card. */
val Ink2      = Color(0xFF14161C)
/** Hairline / structure colour. */
val Rule      = Color(0xFF20232B)

/** THE accent. Used sparingly and with intent. */
val Signal    = Color(0xFFD8FF3E)
/** Warning / below-threshold cue. Semantic, not decorative. */
val Warn      = Color(0xFFFF4D5E)

val TextHi    = Color(0xFFFAFBFC)
val TextMid   = Color(0xFF8B92A0)
val TextLow   = Color(0xFF474D5A)

/* Aliases and semantic tokens. */
val Surface1 = Ink2
/**
 * A separate literal, not an alias of Ink2: changing Ink2 leaves Surface2 and the scheme's
 * surfaceVariant unchanged.
 */
val Surface2 = Color(0xFF14161C)
val Stroke1  = Rule
val Lime     = Signal          // maps to the single accent
/**
 * Cyan and Amber hold the same values as Good and Mid in ThemeTokens.kt; Magenta and HeatBrush
 * follow Warn.
 */
val Cyan     = Color(0xFF00E08A) // semantic "good"
val Magenta  = Warn
val Amber    = Color(0xFFFFC53D) // semantic "needs lift"
val Gold     = Color(0xFFE3B341) // medals
val Silver   = Color(0xFFB9BEC6)
val Bronze   = Color(0xFFC1783F)

/* Single-colour gradients, so they render as flat colours. */
val AccentBrush  = Brush.linearGradient(listOf(Signal, Signal))
val AccentBrushH = Brush.horizontalGradient(listOf(Signal, Signal))
val HeatBrush    = Brush.horizontalGradient(listOf(Warn, Warn))

/**
 * Roles not set here keep the darkColorScheme defaults; surface and background are both Ink.
 */
private val Colors = darkColorScheme(
    primary          = Signal,
    onPrimary        = Ink,
    secondary        = TextMid,
    onSecondary      = Ink,
    tertiary         = Signal,
    background       = Ink,
    onBackground     = TextHi,
    surface          = Ink,
    onSurface        = TextHi,
    surfaceVariant   = Surface2,
    onSurfaceVariant = TextMid,
    error            = Warn,
    errorContainer   = Color(0xFF2A1412),
    onErrorContainer = Color(0xFFFFC9C2),
    outline          = Rule,
)

/* ── Type system ────────────────────────────────────────────────────────── */

/**
 * Display numerals: condensed, heavy, tight tracking.
 */
val Display = TextStyle(
    fontSize = 116.sp, fontWeight = FontWeight.ExtraBold,
    fontFamily = Cond, letterSpacing = (-4).sp,
)
/**
 * Negative tracking shrinks with size: -4sp at 116, -2.5 at 80, -1 at 44, -0.5 at 29.
 */
val NumHuge = TextStyle(
    fontSize = 80.sp, fontWeight = FontWeight.ExtraBold,
    fontFamily = Cond, letterSpacing = (-2.5).sp,
)
val NumBig = TextStyle(
    fontSize = 44.sp, fontWeight = FontWeight.ExtraBold,
    fontFamily = Cond, letterSpacing = (-1).sp,
)
val NumMid = TextStyle(
    fontSize = 29.sp, fontWeight = FontWeight.ExtraBold,
    fontFamily = Cond, letterSpacing = (-0.5).sp,
)
/** Tracked-out label. */
val Eyebrow = TextStyle(
    fontSize = 10.sp, fontWeight = FontWeight.Medium,
    fontFamily = NotoSC, letterSpacing = 2.6.sp,
)

/* ── Chart / class hues — NOT theme colour ────────────────────────────────
 * Swing classes have to be distinguishable from one another, so they need
 * hue, not a theme accent. Used only as class markers and lines on data. */
val ClassColors = listOf(
    Color(0xFF4EA8DE), Color(0xFF48BFA8), Color(0xFFFF6B6B),
    Color(0xFFA8D46F), Color(0xFFFFB454), Color(0xFFB78BE0),
    Color(0xFF5C8FD6), Color(0xFF8D97A8), Color(0xFF33383F),
)

/** Medal colour for a podium rank, or null outside the top three. */
fun medalColor(rank: Int): Color? = when (rank) {
    // Any other rank, including 0 and negatives, returns null, so callers must handle no medal.
    1 -> Gold; 2 -> Silver; 3 -> Bronze; else -> null
}

/**
 * The provider sits inside MaterialTheme so it overrides the text style the theme supplies,
 * keeping its size but swapping the font. A Text given an explicit style does not read
 * LocalTextStyle and keeps that style's font.
 */
@Composable
fun SwingTheme(content: @Composable () -> Unit) =
    MaterialTheme(
        colorScheme = Colors,
        typography = Typography(),
    ) {
        // Noto Sans SC as the default font family for all Text composables.
        CompositionLocalProvider(
            LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = NotoSC),
            content = content,
        )
    }
