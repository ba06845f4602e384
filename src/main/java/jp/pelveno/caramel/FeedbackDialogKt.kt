/*
 * Holds fixed Japanese labels for a feedback dialog as composable lambdas, each emitting one Text,
 * so callers can pass them straight into slot parameters. Those with a RowScope receiver fit
 * button content slots, and the plain ones fit any slot.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object FeedbackDialogTexts {
    val content: @Composable () -> Unit =
            @Composable {
                Text(
                    text = "内容"
                )
            }

    val bodyPrompt: @Composable () -> Unit =
            @Composable {
                Text(
                    text = "困っていることや、ご意見を書いてください。"
                )
            }

    val removeImage: @Composable RowScope.() -> Unit =
            @Composable {
                Text(
                    text = "画像を外す"
                )
            }

    /**
     * The 500KB limit appears only in this label text.
     */
    val attachImage: @Composable RowScope.() -> Unit =
            @Composable {
                Text(
                    text = "画像を添付（任意・500KB以内）"
                )
            }

    val checkStatus: @Composable RowScope.() -> Unit =
            @Composable {
                Text(
                    text = "送信状況を確認"
                )
            }
}
