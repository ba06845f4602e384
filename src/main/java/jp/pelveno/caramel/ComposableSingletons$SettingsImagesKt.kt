package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These are text-only button contents. The RowScope receiver lets each one fill a Row-based
 * content slot.
 */
internal object ComposableSingletonsSettingsImages {
  /**
   * Key -1716100857 matches the name suffix _1716100857, so keep both in step if either changes.
   */
  internal val `lambda$_1716100857`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -1716100857, false,
      @Composable fun RowScope.() {
        Text("画像を選ぶ")
      })

  internal val `lambda$_1816395694`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -1816395694, false,
      @Composable fun RowScope.() {
        Text("リセット")
      })

  internal val `lambda$_1984306735`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -1984306735, false,
      @Composable fun RowScope.() {
        Text("Xdrive内の画像から選ぶ")
      })

  /**
   * The closing cast restores the RowScope composable function type, since
   * composableLambdaInstance returns its own lambda type.
   */
  internal val `lambda$30166341`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      30166341, false,
      @Composable fun RowScope.() {
        Text("キャンセル")
      })

  /**
   * Tracking is off because the label is fixed, so no captured value needs refreshing between
   * compositions.
   */
  internal val `lambda$_1427995854`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -1427995854, false,
      @Composable fun RowScope.() {
        Text("保存")
      })

  internal val `lambda$_220803970`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -220803970, false,
      @Composable fun RowScope.() {
        Text("閉じる")
      })

  internal val `lambda$1193674551`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      1193674551, false,
      @Composable fun RowScope.() {
        Text("ルート")
      })

  internal val `lambda$431827040`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      431827040, false,
      @Composable fun RowScope.() {
        Text("上へ")
      })

  internal val `lambda$_931493767`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -931493767, false,
      @Composable fun RowScope.() {
        Text("続きを表示")
      })
}
