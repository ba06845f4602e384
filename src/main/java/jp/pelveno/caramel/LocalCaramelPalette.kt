/*
 * Builds a ManagementPalette from the current Material 3 color scheme each time it is read inside
 * composition.
 */
package jp.pelveno.caramel

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

object LocalCaramelPalette {
    val current: ManagementPalette
        @Composable get() = with(MaterialTheme.colorScheme) {
            // The arguments are positional, so their order must match ManagementPalette's
            // constructor parameters.
            ManagementPalette(
                surface, surfaceContainer, onSurface, onSurfaceVariant,
                primary, secondaryContainer, outlineVariant
            )
        }
}
