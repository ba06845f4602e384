package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val backToListLabel: @Composable RowScope.() -> Unit = { Text("一覧へ戻る") }
val applyAndUpdateLabel: @Composable RowScope.() -> Unit = { Text("適用・更新") }
val resetLabel: @Composable RowScope.() -> Unit = { Text("リセット") }
val loadMoreLabel: @Composable RowScope.() -> Unit = { Text("続きを読み込む") }
val saveCsvLabel: @Composable RowScope.() -> Unit = { Text("CSVを保存") }
/**
 * Same text as aiInputCloseLabel, but a separate value; edit both to keep them alike.
 */
val closeLabel: @Composable RowScope.() -> Unit = { Text("閉じる") }
