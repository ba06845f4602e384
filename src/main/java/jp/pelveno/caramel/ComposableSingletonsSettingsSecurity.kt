/*
 * Holds prebuilt composable lambdas, each showing one fixed Japanese text label, created once as
 * object fields so screens can share them instead of building new lambdas.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsSecurityKt {
  /**
   * Lambdas with a RowScope receiver can only be invoked inside a row-scoped slot, such as a
   * button's content.
   */
  val closeDisplayLabel: @Composable RowScope.() -> Unit = { Text("表示を閉じる") }

  /**
   * Receiverless lambdas like this fit any slot that takes a plain composable, such as a text
   * field label.
   */
  val currentPasswordLabel: @Composable () -> Unit = { Text("Xdriveの現在のパスワード") }

  val newPasswordLabel: @Composable () -> Unit = { Text("新しいパスワード") }

  val repeatPasswordLabel: @Composable () -> Unit = { Text("新しいパスワード（確認）") }

  val confirmAndEnableLabel: @Composable RowScope.() -> Unit = { Text("確認して有効にする") }

  val changePasswordLabel: @Composable RowScope.() -> Unit = { Text("パスワードを変更") }

  val startTotpSetupLabel: @Composable RowScope.() -> Unit = { Text("認証アプリの設定を始める") }

  val copyKeyLabel: @Composable RowScope.() -> Unit = { Text("キーをコピー") }

  val totpCodeLabel: @Composable () -> Unit = { Text("認証アプリの6桁コード") }

  val disableTotpLabel: @Composable RowScope.() -> Unit = { Text("二要素認証を無効にする") }

  val generateBackupCodesLabel: @Composable RowScope.() -> Unit = { Text("復旧コードを生成") }

  val saveToFileLabel: @Composable RowScope.() -> Unit = { Text("ファイルに保存") }
}
