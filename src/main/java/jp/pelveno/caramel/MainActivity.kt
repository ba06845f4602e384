package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Without a RowScope receiver, this cannot fill a button's content slot directly.
 */
internal val updateAppLabel: @Composable () -> Unit = { Text("アプリの更新") }

internal val mainActivityCloseLabel: @Composable RowScope.() -> Unit = { Text("閉じる") }

internal val laterLabel: @Composable RowScope.() -> Unit = { Text("あとで") }
