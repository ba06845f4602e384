/*
 * Top-level composable lambdas that each show one fixed Japanese string with Material3 Text, for
 * screens to pass as content slots. Those typed RowScope receivers fit button content slots, and
 * the plain ones fit label or title slots. Being top-level vals, each lambda is created once and
 * shared by every caller.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 各カスタム文字列を @Composable のラムダとして定数化
val tagNameLabel: @Composable () -> Unit = { Text(text = "タグの名前") }
val resetInputLabel: @Composable RowScope.() -> Unit = { Text(text = "入力をリセット") }
/**
 * The colour is read from the current theme's error colour each time this composes.
 */
val deleteTextButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "削除", color = MaterialTheme.colorScheme.error) }

val filterListLabel: @Composable () -> Unit = { Text(text = "一覧を絞り込み") }
val newGroupFolderLabel: @Composable () -> Unit = { Text(text = "新しいグループフォルダ") }
val createButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "作成") }
val folderNameLabel: @Composable () -> Unit = { Text(text = "フォルダ名") }
/**
 * The hint says -1 means unlimited, but this label only displays it and checks no input.
 */
val capacityLabel: @Composable () -> Unit = { Text(text = "容量（バイト、-1は無制限）") }
val saveFolderSettingsButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "フォルダ設定を保存") }
val savePermissionsButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "権限を保存") }
val removeGroupButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "グループを外す") }
val addAccessGroupButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "アクセスするグループを追加") }
val removeButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "外す") }
val addAdminButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "権限の管理者を追加") }
/**
 * Same text as the next label, but red and scoped for a button row.
 */
val deleteGroupFolderTextButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "グループフォルダを削除", color = MaterialTheme.colorScheme.error) }
val deleteGroupFolderTextLabel: @Composable () -> Unit = { Text(text = "グループフォルダを削除") }
/**
 * Same text as folderNameLabel, kept as a separate value for the dialog.
 */
val folderNameDialogLabel: @Composable () -> Unit = { Text(text = "フォルダ名") }
val deleteButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "削除") }
val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "キャンセル") }
