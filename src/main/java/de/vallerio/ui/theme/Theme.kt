/*
 * Builds one light and one dark Material 3 color scheme from shared private color constants, and
 * exposes a composable wrapper that applies one of them. The caller picks the scheme through the
 * darkTheme flag. Nothing here reads the system setting, so the light scheme is used unless the
 * caller passes true. Roles not set in a scheme keep the defaults that lightColorScheme or
 * darkColorScheme fill in.
 */
package de.vallerio.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Base colors shared by both palettes. Navy900 is the text color on light backgrounds and also the
 * dark background, so changing it affects both schemes.
 */
private val Teal600 = Color(0xFF0B7B82)
private val Teal800 = Color(0xFF004F54)
private val Teal200 = Color(0xFF80CBC4)
private val Cyan300 = Color(0xFF4DB6AC)
private val Navy900 = Color(0xFF0D1B2A)

// ---------------------------------------------------------------------------
// Light-Palette
// ---------------------------------------------------------------------------
private val LightColors = lightColorScheme(
    primary            = Teal600,
    onPrimary          = Color.White,
    primaryContainer   = Color(0xFFB2DFDB),
    onPrimaryContainer = Color(0xFF003D40),

    secondary          = Color(0xFF1C5461),
    onSecondary        = Color.White,
    secondaryContainer = Color(0xFFCCE8EE),
    onSecondaryContainer = Color(0xFF001F26),

    tertiary           = Color(0xFF437A22),
    onTertiary         = Color.White,
    tertiaryContainer  = Color(0xFFC5E6A6),
    onTertiaryContainer = Color(0xFF0F2000),

    error              = Color(0xFFA12C7B),
    onError            = Color.White,
    errorContainer     = Color(0xFFFFD8ED),
    onErrorContainer   = Color(0xFF3A0030),

    background         = Color(0xFFF4F6F7),
    onBackground       = Navy900,
    surface            = Color(0xFFF9FBFC),
    onSurface          = Navy900,
    surfaceVariant     = Color(0xFFDDE8EA),
    onSurfaceVariant   = Color(0xFF3A4F52),
    outline            = Color(0xFF7AA0A5),
)

// ---------------------------------------------------------------------------
// Dark-Palette
// ---------------------------------------------------------------------------
private val DarkColors = darkColorScheme(
    primary            = Cyan300,
    onPrimary          = Color(0xFF00312F),
    primaryContainer   = Teal800,
    onPrimaryContainer = Color(0xFFB2DFDB),

    secondary          = Teal200,
    onSecondary        = Color(0xFF003D40),
    secondaryContainer = Teal800,
    onSecondaryContainer = Color(0xFFB2DFDB),

    tertiary           = Color(0xFF6DAA45),
    onTertiary         = Color(0xFF1B3700),
    tertiaryContainer  = Color(0xFF2B5200),
    onTertiaryContainer = Color(0xFFC5E6A6),

    error              = Color(0xFFD163A7),
    onError            = Color(0xFF680045),
    errorContainer     = Color(0xFF930060),
    onErrorContainer   = Color(0xFFFFD8ED),

    background         = Navy900,
    onBackground       = Color(0xFFCFD9DC),
    surface            = Color(0xFF132030),
    onSurface          = Color(0xFFCFD9DC),
    surfaceVariant     = Color(0xFF1E3040),
    onSurfaceVariant   = Color(0xFF8EB3BC),
    outline            = Color(0xFF4A7880),
)

/**
 * Wraps content in MaterialTheme with only the color scheme set, so typography and shapes keep
 * MaterialTheme's defaults.
 */
@Composable
fun ValleRioTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Content composed inside reads the chosen colors through MaterialTheme.colorScheme.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content     = content,
    )
}
