/*
 * Bundles seven named Compose colors into one immutable value with data-class equality and
 * copying.
 */
package jp.pelveno.caramel

import androidx.compose.ui.graphics.Color

data class ManagementPalette(
    val paper: Color,
    val canvas: Color,
    val ink: Color,
    val muted: Color,
    val caramel: Color,
    val paleCaramel: Color,
    val line: Color,
)
