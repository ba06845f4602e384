/*
 * Holds ready-made composable lambdas, mostly single Text labels, as fields of one object, so each
 * lambda is built once when the object initializes and every caller gets the same instance. None
 * of them reads or writes state; at composition they read only MaterialTheme typography and
 * colors. A field's receiver type decides where it can be passed: RowScope lambdas to slots that
 * give a row scope, LazyItemScope lambdas to lazy list items, and plain lambdas to slots without a
 * scope.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** CaramelScreen で共有される、状態を持たない Composable ラムダ */
internal object ComposableSingletonsCaramelScreen {

    val clearSelectionLabel: @Composable RowScope.() -> Unit = { Text("解除") }

    val backLabel: @Composable RowScope.() -> Unit = { Text("‹ 戻る") }

    val selectAllLabel: @Composable RowScope.() -> Unit = { Text("表示中を全選択") }

    val accountLabel: @Composable RowScope.() -> Unit = { Text("アカウント") }

    val feedbackLabel: @Composable () -> Unit = { Text("ご意見・お問い合わせ") }

    val auditLabel: @Composable () -> Unit = { Text("監査ログ") }

    val registerUserLabel: @Composable () -> Unit = { Text("利用者を登録") }

    val manageRolesLabel: @Composable () -> Unit = { Text("利用者の管理") }

    val notificationSettingsLabel: @Composable () -> Unit = { Text("Caramelの通知") }

    val aiSettingsLabel: @Composable () -> Unit = { Text("AIの接続設定") }

    val checkUpdatesLabel: @Composable () -> Unit = { Text("アプリの更新を確認") }

    val settingsLabel: @Composable () -> Unit = { Text("Xdriveの設定") }

    val logoutLabel: @Composable () -> Unit = { Text("ログアウト") }

    /**
     * The Spacer's weight(1f) needs the RowScope receiver and takes all width left over in the
     * row, so the first two texts stay at the start and the last text is pushed to the end edge.
     */
    val askAiContent: @Composable RowScope.() -> Unit =
        {
            Text("✦", style = MaterialTheme.typography.headlineSmall)
            Text(
                "AIに依頼",
                modifier = Modifier.padding(start = 12.dp),
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.weight(1f))
            Text("探す・整理する・つくる", style = MaterialTheme.typography.labelSmall)
        }

    val shareLinksTitle: @Composable () -> Unit = { Text("コピーする共有リンク") }

    val closeShareLinksLabel: @Composable RowScope.() -> Unit = { Text("閉じる") }

    // 何も描画しない
    val emptySlot: @Composable () -> Unit = {}

    val restoreLoginLabel: @Composable RowScope.() -> Unit = { Text("ログインを再開") }

    val signInLabel: @Composable RowScope.() -> Unit = {
        Text("Googleでログイン", style = MaterialTheme.typography.titleMedium)
    }

    /**
     * Both texts are emitted straight into the lazy item with no wrapping Column, and the hint
     * uses onSurfaceVariant so it reads as secondary to the bold headline.
     */
    val driveListHeader: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                "ドライブ",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                "使うドライブを選んでください。",
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    val noDrivesNotice: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                "まだドライブが割り当てられていません。管理者へ連絡し、割当後にログインし直してください。",
                modifier = Modifier.padding(top = 24.dp),
            )
        }

    val moveButtonLabel: @Composable RowScope.() -> Unit = { Text("移動") }

    val copyButtonLabel: @Composable RowScope.() -> Unit = { Text("コピー") }

    val deleteButtonLabel: @Composable RowScope.() -> Unit = { Text("削除") }

    val refreshLabel: @Composable RowScope.() -> Unit = { Text("再読込み") }

    val manageShareLabel: @Composable RowScope.() -> Unit = { Text("共有・権限") }

    val addLabel: @Composable RowScope.() -> Unit = { Text("＋ 追加") }

    val uploadLabel: @Composable () -> Unit = { Text("ファイルをアップロード") }

    val createFolderLabel: @Composable () -> Unit = { Text("フォルダーを作成") }

    val moreLabel: @Composable RowScope.() -> Unit = { Text("続きを表示") }

    // 目の形のアイコン: 上下 2 本の二次曲線と中央の円
    val previewIcon: @Composable () -> Unit =
        {
            val color = MaterialTheme.colorScheme.primary
            Canvas(modifier = Modifier.size(24.dp)) {
                // The draw scope's size is in pixels, so at a density of 1 the 24dp canvas gives w
                // = h = 24.
                val w = size.width
                val h = size.height
                val path =
                    Path().apply {
                        // The outline starts at the left middle point (0, 12 for a 24 square) and
                        // closes back there, so both curves share their end points on the left and
                        // right edges.
                        moveTo(0f, h / 2)
                        // A quadratic curve's apex is its start, control and end weighted 1:2:1,
                        // so the control at y = -h/4 puts the top apex at h/8 (3 for h = 24),
                        // inside the canvas.
                        quadraticTo(w / 2, -h / 4, w, h / 2)
                        // Mirrors the top curve: a control at 1.25h puts the bottom apex at 7h/8
                        // (21 for h = 24), so the eye spans 3 to 21 vertically.
                        quadraticTo(w / 2, h * 1.25f, 0f, h / 2)
                        close()
                    }
                // 2.dp.toPx() converts using the current density, so the line keeps the same
                // physical width on any screen.
                drawPath(path, color = color, style = Stroke(width = 2.dp.toPx()))
                // With no center given, the circle sits at the canvas center on the eye's middle
                // line; radius w/7 is about 3.4 for w = 24.
                drawCircle(color = color, radius = w / 7)
            }
        }

    /**
     * The icon is a text glyph whose size comes from the headlineMedium style, not from an image.
     */
    val menuIcon: @Composable () -> Unit = { Text("⋮", style = MaterialTheme.typography.headlineMedium) }

    val saveMenuLabel: @Composable () -> Unit = { Text("端末に保存") }

    val openMenuLabel: @Composable () -> Unit = { Text("開く") }

    val manageShareMenuLabel: @Composable () -> Unit = { Text("共有・権限を設定") }

    val shareMenuLabel: @Composable () -> Unit = { Text("共有リンクをコピー") }

    val renameLabel: @Composable () -> Unit = { Text("名前を変更") }

    val moveMenuLabel: @Composable () -> Unit = { Text("移動") }

    val copyMenuLabel: @Composable () -> Unit = { Text("コピー") }

    /**
     * The text sits in a local val written with Unicode escapes and is drawn in the theme's error
     * color, which sets this item apart from the other menu labels.
     */
    val deleteMenuLabel: @Composable () -> Unit =
        {
            val delete = "\u524A\u9664"
            Text(
                delete,
                color = MaterialTheme.colorScheme.error,
            )
        }

    val nameFieldLabel: @Composable () -> Unit = { Text("名前") }

    val confirmNameLabel: @Composable RowScope.() -> Unit = { Text("確定") }

    val cancelNameLabel: @Composable RowScope.() -> Unit = { Text("キャンセル") }

    val deleteTitle: @Composable () -> Unit = { Text("削除の確認") }

    val confirmDeleteLabel: @Composable RowScope.() -> Unit =
        {
            val deleteLabel = "\u524A\u9664\u3059\u308B"
            Text(
                deleteLabel,
                color = MaterialTheme.colorScheme.error,
            )
        }

    /**
     * Unlike the confirm label above it, this label keeps the default text color.
     */
    val cancelDeleteLabel: @Composable RowScope.() -> Unit =
        {
            val cancelLabel = "\u30AD\u30E3\u30F3\u30BB\u30EB"
            Text(cancelLabel)
        }

    val retryDestinationLabel: @Composable RowScope.() -> Unit = { Text("再読込み") }

    val noFoldersNotice: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                "この場所にフォルダーはありません。",
                modifier = Modifier.padding(vertical = 24.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }

    /**
     * Has the same text as moreLabel but is a separate instance, so editing one leaves the other
     * unchanged.
     */
    val destinationMoreLabel: @Composable RowScope.() -> Unit = { Text("続きを表示") }

    val closeDestinationLabel: @Composable RowScope.() -> Unit = { Text("キャンセル") }
}
