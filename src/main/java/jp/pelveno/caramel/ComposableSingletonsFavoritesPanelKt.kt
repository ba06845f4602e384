/*
 * Supplies two fixed labels, "reload" and "release", as composable lambdas with a RowScope
 * receiver, built once and reused rather than rebuilt on each recomposition.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsFavoritesPanel {
  internal val reloadLabel: @Composable() (RowScope.() -> Unit) =
      composableLambdaInstance(154026117, false, @Composable {
    it: RowScope ->
        Text(text = "再読込み")
  })

  /**
   * Each label keeps its own distinct integer key.
   */
  internal val releaseLabel: @Composable() (RowScope.() -> Unit) =
      composableLambdaInstance(643098204, false, @Composable {
    it: RowScope ->
        Text(text = "解除")
  })
}
