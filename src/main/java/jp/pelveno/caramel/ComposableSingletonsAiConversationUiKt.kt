package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button and dialog labels for the AI conversation screen.
internal val historyLabel: @Composable RowScope.() -> Unit = { Text("履歴") }
/**
 * Top-level values, so each label lambda is one shared instance instead of a new one on every
 * recomposition.
 */
internal val showPreviousConversationsLabel: @Composable RowScope.() -> Unit = { Text("以前の会話を表示") }
internal val newConversationLabel: @Composable RowScope.() -> Unit = { Text("新しい会話") }
internal val deleteLabel: @Composable RowScope.() -> Unit = { Text("削除") }
internal val saveAsNewConversationLabel: @Composable RowScope.() -> Unit = { Text("別の会話として保存") }
internal val retrySaveLabel: @Composable RowScope.() -> Unit = { Text("保存を再試行") }
/**
 * These two have no RowScope receiver, unlike the button labels, because they fill plain
 * composable title and text slots rather than button content.
 */
internal val deleteConversationDialogText: @Composable () -> Unit = { Text("この端末の会話と、会話内に保存した生成物を削除します。Xdriveへ保存したファイルは残ります。") }
internal val deleteConversationDialogTitle: @Composable () -> Unit = { Text("この会話を削除しますか？") }
internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
internal val deleteConversationLabel: @Composable RowScope.() -> Unit = { Text("会話を削除") }
internal val attachLabel: @Composable RowScope.() -> Unit = { Text("＋ 添付") }
internal val takePhotoLabel: @Composable RowScope.() -> Unit = { Text("撮影") }
internal val voiceInputLabel: @Composable RowScope.() -> Unit = { Text("音声入力") }
internal val referenceSelectedMaterialsLabel: @Composable RowScope.() -> Unit = { Text("選択した資料を参照") }
internal val viewResultReadOnlyLabel: @Composable RowScope.() -> Unit = { Text("結果を確認する（読取専用）") }
internal val continueExecutionLabel: @Composable RowScope.() -> Unit = { Text("続きを実行") }
internal val copyAnswerLabel: @Composable RowScope.() -> Unit = { Text("回答をコピー") }
