/*
 * Holds the fixed Japanese labels for a dialog's buttons and search field as composable lambdas.
 * Each lambda is built once, when the object is first loaded, and is then reused on every
 * composition instead of being allocated again. Every value wraps a single Text call and captures
 * nothing, so any caller can share the same instance.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label is a val, so every read returns the same lambda object. The integer passed to
 * composableLambdaInstance is that lambda's fixed key. The false argument leaves it untracked,
 * which is possible because its body reads no state.
 */
object ComposableSingletonsDriveSettingsDialog {
  internal val reloadLabel: @Composable() (RowScope.() -> Unit) =
      composableLambdaInstance(950160643, false, @Composable {
    it: RowScope ->
        Text(text = "再読込")
  })

  internal val saveLabel: @Composable() (RowScope.() -> Unit) =
      composableLambdaInstance(-1526395723, false, @Composable {
    it: RowScope ->
        Text(text = "保存")
  })

  /**
   * This "close" label repeats the one near the end; the two have separate keys and instances, so
   * either can be edited alone.
   */
  internal val closeLabel: @Composable() (RowScope.() -> Unit) =
      composableLambdaInstance(-1352738322, false, @Composable {
    it: RowScope ->
        Text(text = "閉じる")
  })

  internal val confirmLabel: @Composable() (RowScope.() -> Unit) =
      composableLambdaInstance(1516149876, false, @Composable {
    it: RowScope ->
        Text(text = "確定")
  })

  internal val cancelLabel: @Composable() (RowScope.() -> Unit) =
      composableLambdaInstance(-514056635, false, @Composable {
    it: RowScope ->
        Text(text = "キャンセル")
  })

  internal val removeGroupLabel: @Composable() (RowScope.() -> Unit) =
      composableLambdaInstance(-1763306500, false, @Composable {
    it: RowScope ->
        Text(text = "外す")
  })

  internal val addGroupLabel: @Composable() (RowScope.() -> Unit) =
      composableLambdaInstance(-1685370209, false, @Composable {
    it: RowScope ->
        Text(text = "グループを追加")
  })

  internal val closeChooserLabel: @Composable() (RowScope.() -> Unit) =
      composableLambdaInstance(1384246005, false, @Composable {
    it: RowScope ->
        Text(text = "閉じる")
  })

  /**
   * This is the only label with no RowScope receiver, so it fits a slot typed as a plain
   * composable; it reads "search by name".
   */
  internal val searchTitle: @Composable() () -> Unit = composableLambdaInstance(554542129, false, @Composable {
    Text(text = "名前で検索")
  })

  internal val searchLabel: @Composable() (RowScope.() -> Unit) =
      composableLambdaInstance(2079134574, false, @Composable {
    it: RowScope ->
        Text(text = "検索")
  })
}
