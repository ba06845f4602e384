package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the content slot of a Material3 Button.
 */
val stopAndConvertLabel: @Composable RowScope.() -> Unit = { Text("停止して文章にする") }
val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
val voiceInputLabel: @Composable () -> Unit = { Text("音声で入力") }
