/*
 * Holds fixed button-label content for ChatGPT account controls: connect, disconnect, choose an
 * account, add another and manage usage. Each property is built once, when the object is first
 * used, by passing an integer key, false and a lambda that draws one Text, so each label matches
 * RowScope.() -> Unit content slots.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsPersonalAiSettings {
  internal val connectLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
      1707052529, false,
      @Composable fun RowScope.() {
        // Unlike the other labels in both objects, this text is English rather than Japanese.
        Text("Continue with ChatGPT")
      })

  internal val disconnectLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -2027586041, false,
      @Composable fun RowScope.() {
        Text("接続を解除")
      })
  internal val chooseAccountLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
      835657419, false,
      @Composable fun RowScope.() {
        Text("ChatGPTアカウントを選択")
      })

  internal val addAccountLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
      1640966186, false,
      @Composable fun RowScope.() {
        Text("別のアカウントを追加")
      })

  internal val manageUsageLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -434529949, false,
      @Composable fun RowScope.() {
        Text("ChatGPTの利用状況を管理")
      })
}
