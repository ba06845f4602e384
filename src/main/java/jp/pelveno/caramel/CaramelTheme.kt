/*
 * Wraps content in MaterialTheme with one of two caramel colour schemes and paints a matching
 * drawable behind everything.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

/**
 * Only the roles listed are overridden; every other role keeps the Material 3 light default.
 */
private val light = lightColorScheme(
    primary = Color(0xFF8A4B14),
    onPrimary = Color.White,
    secondaryContainer = Color(0xFFFFDCBE),
    onSecondaryContainer = Color(0xFF2E1500),
    surface = Color(0xFFFFF8F4),
    surfaceContainer = Color(0xFFF7ECE3),
    onSurface = Color(0xFF221A15),
    onSurfaceVariant = Color(0xFF52443A),
    outlineVariant = Color(0xFFD7C3B5),
)

/**
 * Sets the same roles as light, so both modes override the same set.
 */
private val dark = darkColorScheme(
    primary = Color(0xFFFFB77C),
    onPrimary = Color(0xFF4C2700),
    secondaryContainer = Color(0xFF5C3C22),
    onSecondaryContainer = Color(0xFFFFDCBE),
    surface = Color(0xFF1A120D),
    surfaceContainer = Color(0xFF2A1F18),
    onSurface = Color(0xFFF0DFD6),
    onSurfaceVariant = Color(0xFFD7C3B5),
    outlineVariant = Color(0xFF52443A),
)

/** Material 3 in caramel tones, over the app's light or dark background. */
@Composable
fun CaramelTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // darkTheme comes from the caller and picks both the colour scheme and the background drawable
    // here.
    MaterialTheme(colorScheme = if (darkTheme) dark else light) {
        val background = if (darkTheme) R.drawable.caramel_background_dark else R.drawable.caramel_background_light
        // Crop scales the image to cover the whole box and trims what overflows; content is drawn
        // above it.
        Box(Modifier.fillMaxSize().paint(painterResource(background), contentScale = ContentScale.Crop)) { content() }
    }
}
