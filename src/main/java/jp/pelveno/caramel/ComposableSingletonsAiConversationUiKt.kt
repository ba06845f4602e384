/*
 * Each top-level value holds a composable lambda that emits one fixed Japanese Text, so a screen
 * can pass it straight into a content slot. Most take a RowScope receiver, which matches the
 * content parameter of Material 3 buttons. The two dialog strings take no receiver, so they suit
 * plain composable slots such as a dialog title or body.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button and dialog labels for the AI conversation screen.
val historyLabel: @Composable RowScope.() -> Unit = { Text("履歴") }
val showPreviousConversationsLabel: @Composable RowScope.() -> Unit = { Text("以前の会話を表示") }
val newConversationLabel: @Composable RowScope.() -> Unit = { Text("新しい会話") }
val deleteLabel: @Composable RowScope.() -> Unit = { Text("削除") }
val saveAsNewConversationLabel: @Composable RowScope.() -> Unit = { Text("別の会話として保存") }
val retrySaveLabel: @Composable RowScope.() -> Unit = { Text("保存を再試行") }
/**
 * Tells the user that the conversation and its saved outputs on this device are deleted, while
 * files already saved to external storage stay.
 */
val deleteConversationDialogText: @Composable () -> Unit = { Text("この端末の会話と、会話内に保存した生成物を削除します。Xdriveへ保存したファイルは残ります。") }
val deleteConversationDialogTitle: @Composable () -> Unit = { Text("この会話を削除しますか？") }
val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
val deleteConversationLabel: @Composable RowScope.() -> Unit = { Text("会話を削除") }
val attachLabel: @Composable RowScope.() -> Unit = { Text("＋ 添付") }
val takePhotoLabel: @Composable RowScope.() -> Unit = { Text("撮影") }
val voiceInputLabel: @Composable RowScope.() -> Unit = { Text("音声入力") }
val referenceSelectedMaterialsLabel: @Composable RowScope.() -> Unit = { Text("選択した資料を参照") }
val viewResultReadOnlyLabel: @Composable RowScope.() -> Unit = { Text("結果を確認する（読取専用）") }
val continueExecutionLabel: @Composable RowScope.() -> Unit = { Text("続きを実行") }
val copyAnswerLabel: @Composable RowScope.() -> Unit = { Text("回答をコピー") }
