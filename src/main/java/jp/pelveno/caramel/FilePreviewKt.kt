/*
 * Supplies fixed Japanese labels for a file preview's actions as RowScope composable lambdas,
 * which match the content slot of Material3 buttons. Each lambda only emits one Text and keeps no
 * state, so the same instance can be reused across recompositions.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object FilePreviewTexts {
    val saveToDevice: @Composable RowScope.() -> Unit =
            @Composable {
                Text(
                    text = "端末に保存"
                )
            }

    val close: @Composable RowScope.() -> Unit =
            @Composable {
                Text(
                    text = "閉じる"
                )
            }

    val previous: @Composable RowScope.() -> Unit =
            @Composable {
                Text(
                    text = "前へ"
                )
            }

    val next: @Composable RowScope.() -> Unit =
            @Composable {
                Text(
                    text = "次へ"
                )
            }
}
