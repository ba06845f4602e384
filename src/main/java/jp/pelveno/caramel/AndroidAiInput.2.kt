package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val attachPhotoLabel: @Composable () -> Unit = { Text("写真を撮ってAIに添付") }
val retakeLabel: @Composable RowScope.() -> Unit = { Text("撮り直す") }
/**
 * Shares its text with closeLabel, but the two are separate values; changing one leaves the other
 * as is.
 */
val aiInputCloseLabel: @Composable RowScope.() -> Unit = { Text("閉じる") }
