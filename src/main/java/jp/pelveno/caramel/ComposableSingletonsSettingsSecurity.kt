package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label is held as one shared lambda instance, so passing it as slot content allocates
 * nothing on recomposition. RowScope lambdas fit row content slots such as Button; plain ones fit
 * slots like a text field label.
 */
internal object ComposableSingletonsSettingsSecurityKt {
  @Suppress("ktlint:standard:property-naming")
  val lambda_1896932910: @Composable RowScope.() -> Unit = { Text("表示を閉じる") }

  @Suppress("ktlint:standard:property-naming")
  val lambda_537260711: @Composable () -> Unit = { Text("Xdriveの現在のパスワード") }

  @Suppress("ktlint:standard:property-naming")
  val lambda_1081282366: @Composable () -> Unit = { Text("新しいパスワード") }

  @Suppress("ktlint:standard:property-naming")
  val lambda_144963425: @Composable () -> Unit = { Text("新しいパスワード（確認）") }

  @Suppress("ktlint:standard:property-naming")
  val lambda_152064433: @Composable RowScope.() -> Unit = { Text("確認して有効にする") }

  @Suppress("ktlint:standard:property-naming")
  val lambda_1909601853: @Composable RowScope.() -> Unit = { Text("パスワードを変更") }

  @Suppress("ktlint:standard:property-naming")
  val lambda_585750952: @Composable RowScope.() -> Unit = { Text("認証アプリの設定を始める") }

  @Suppress("ktlint:standard:property-naming")
  val lambda_488379972: @Composable RowScope.() -> Unit = { Text("キーをコピー") }

  @Suppress("ktlint:standard:property-naming")
  val lambda_341173319: @Composable () -> Unit = { Text("認証アプリの6桁コード") }

  @Suppress("ktlint:standard:property-naming")
  val lambda_1160210469: @Composable RowScope.() -> Unit = { Text("二要素認証を無効にする") }

  @Suppress("ktlint:standard:property-naming")
  val lambda_1346159956: @Composable RowScope.() -> Unit = { Text("復旧コードを生成") }

  @Suppress("ktlint:standard:property-naming")
  val lambda_100934599: @Composable RowScope.() -> Unit = { Text("ファイルに保存") }
}
