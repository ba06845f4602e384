/*
 * Holds fixed label content for image-setting controls: picking an image, picking one from a
 * drive, resetting, saving, cancelling, closing, going to the root or up a level, and showing
 * more. Each property is created once, when the object is first accessed, and wraps a single Text
 * in a RowScope receiver so it fits row-shaped content slots. The object is internal, so only this
 * module can reach it.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsImages {
  /**
   * The integer keys in both label objects are all distinct from one another, and every entry
   * passes false as the second argument.
   */
  internal val pickImageLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -1716100857, false,
      @Composable fun RowScope.() {
        Text("画像を選ぶ")
      })

  internal val resetLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -1816395694, false,
      @Composable fun RowScope.() {
        Text("リセット")
      })

  internal val pickDriveImageLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -1984306735, false,
      @Composable fun RowScope.() {
        Text("Xdrive内の画像から選ぶ")
      })

  internal val cancelLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
      30166341, false,
      @Composable fun RowScope.() {
        Text("キャンセル")
      })

  internal val saveLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -1427995854, false,
      @Composable fun RowScope.() {
        Text("保存")
      })

  internal val closeLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -220803970, false,
      @Composable fun RowScope.() {
        Text("閉じる")
      })

  internal val rootLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
      1193674551, false,
      @Composable fun RowScope.() {
        Text("ルート")
      })

  internal val upLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
      431827040, false,
      @Composable fun RowScope.() {
        Text("上へ")
      })

  internal val moreLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -931493767, false,
      @Composable fun RowScope.() {
        Text("続きを表示")
      })
}
