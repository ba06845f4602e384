package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Labels are held as composable lambda values. The RowScope receiver lets them be passed straight
 * into the content slot of Material3 buttons, which lays out its content in a Row.
 */
internal val ConfirmedButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("確認しました")
}

internal val ManageUsageButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("利用状況を管理")
}

/**
 * Plain () -> Unit lambdas take no receiver, so they fit slots such as the title and text of
 * AlertDialog.
 */
internal val PersonalPlanTitle: @Composable  () -> Unit =  {
    Text("本人のChatGPTプランを使用します")
}

internal val PersonalPlanDescription: @Composable  () -> Unit =  {
    Text("このアプリのAI利用は本人のChatGPT契約プランに含まれる利用枠を使います。利用状況とアプリごとの上限はChatGPTの設定で確認できます。")
}

internal val SaveToFolderButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("このフォルダーに保存")
}

internal val FolderPickerCloseButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("閉じる")
}

internal val CancelButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("やめる")
}

internal val SaveDestinationTitle: @Composable  () -> Unit =  {
    Text("ファイルの保存先")
}

internal val ParentFolderButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("ひとつ上へ")
}

internal val ConversationHistoryTitle: @Composable  () -> Unit =  {
    Text("会話の履歴")
}

internal val HistoryBackToChatButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("会話へ戻る")
}

internal val AttachmentsTitle: @Composable  () -> Unit =  {
    Text("添付・参照資料")
}

internal val AttachmentsBackToChatButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("会話へ戻る")
}

/**
 * Colour and text style come from MaterialTheme when composed, so the glyph follows the
 * surrounding theme. The padding keeps it apart from neighbouring content.
 */
internal val SparkleIcon: @Composable  () -> Unit =  {
    Text(
                text = "✦",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.headlineSmall
            )
}

internal val MoreButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("⋯")
}

internal val HistoryMenuItemText: @Composable  () -> Unit =  {
    Text("会話の履歴・新規・削除")
}

internal val ReferenceSelectedMenuItemText: @Composable  () -> Unit =  {
    Text("選択した資料を参照")
}

internal val SettingsButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("設定")
}

internal val MenuCloseButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("閉じる")
}

internal val AskAiButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("AIに依頼する")
}

internal val ConnectChatGptButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("ChatGPTに接続")
}

internal val FinishScreenOperationButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("画面操作を終えて結果を確認")
}

internal val ReviewAndRunButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("内容を確認して実行")
}

internal val AbortButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("中断")
}

/**
 * This has the same text as AbortButtonLabel but is a separate value, so either can be reworded
 * without changing the other.
 */
internal val AbortRunningButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("中断")
}

internal val SaveToDeviceButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("端末へ保存")
}

internal val SaveToXdriveButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("Xdriveへ保存")
}

internal val AllowNotificationsButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("AIの完了・質問通知を許可")
}
