package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button label contents for the trash dialog, kept as object-level vals so each lambda is built
 * once and every caller gets the same instance. The RowScope receiver matches the content slot of
 * Material3 TextButton and OutlinedButton. Only the bulk-delete label uses the theme's error
 * color.
 */
internal object ComposableSingletonsTrash {

    // Button labels used by the trash dialog
    @Suppress("ClassName")
    internal object TrashDialogKt {

        // TextButton: 全件選択
        internal val `lambda$1214857062`: @Composable RowScope.() -> Unit = {
            Text("全件選択")
        }

        // OutlinedButton: まとめて削除
        internal val `lambda$_1192447005`: @Composable RowScope.() -> Unit = {
            Text("まとめて削除", color = MaterialTheme.colorScheme.error)
        }

        // OutlinedButton: まとめて復元
        internal val `lambda$_426308678`: @Composable RowScope.() -> Unit = {
            Text("まとめて復元")
        }

        // TextButton: 解除
        internal val `lambda$_171344753`: @Composable RowScope.() -> Unit = {
            Text("解除")
        }

        // TextButton: 再読込
        internal val `lambda$_277087612`: @Composable RowScope.() -> Unit = {
            Text("再読込")
        }

        // TextButton: 中断
        internal val `lambda$_1539564485`: @Composable RowScope.() -> Unit = {
            Text("中断")
        }

        // TextButton: キャンセル
        internal val `lambda$1752801388`: @Composable RowScope.() -> Unit = {
            Text("キャンセル")
        }

        // OutlinedButton: 続きを表示
        internal val `lambda$1749343480`: @Composable RowScope.() -> Unit = {
            Text("続きを表示")
        }

        // TextButton: 未処理を再開
        internal val `lambda$1250547919`: @Composable RowScope.() -> Unit = {
            Text("未処理を再開")
        }
    }
}
