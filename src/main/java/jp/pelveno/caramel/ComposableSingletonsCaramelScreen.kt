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

    /**
     * Each lambda is a property of this object, so it is created once and the same instance is
     * passed on every recomposition.
     */
    val lambda1714007425: @Composable RowScope.() -> Unit = { Text("解除") }

    val lambdaMinus2137505686: @Composable RowScope.() -> Unit = { Text("‹ 戻る") }

    val lambda898874040: @Composable RowScope.() -> Unit = { Text("表示中を全選択") }

    val lambda1420978215: @Composable RowScope.() -> Unit = { Text("アカウント") }

    val lambdaMinus1807802689: @Composable () -> Unit = { Text("ご意見・お問い合わせ") }

    val lambda414302468: @Composable () -> Unit = { Text("監査ログ") }

    val lambdaMinus44229971: @Composable () -> Unit = { Text("利用者を登録") }

    val lambda1716986700: @Composable () -> Unit = { Text("利用者の管理") }

    val lambdaMinus888539736: @Composable () -> Unit = { Text("Caramelの通知") }

    val lambda872676935: @Composable () -> Unit = { Text("AIの接続設定") }

    val lambdaMinus1661073690: @Composable () -> Unit = { Text("アプリの更新を確認") }

    val lambda944452746: @Composable () -> Unit = { Text("Xdriveの設定") }

    val lambda100142981: @Composable () -> Unit = { Text("ログアウト") }

    /**
     * Modifier.weight is only available in RowScope, so this lambda must stay a RowScope receiver;
     * the weighted Spacer pushes the last label to the row's end.
     */
    val lambda139545779: @Composable RowScope.() -> Unit =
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

    val lambda1589800730: @Composable () -> Unit = { Text("コピーする共有リンク") }

    val lambda1389486463: @Composable RowScope.() -> Unit = { Text("閉じる") }

    // 何も描画しない
    val lambda1685291166: @Composable () -> Unit = {}

    val lambda1283768874: @Composable RowScope.() -> Unit = { Text("ログインを再開") }

    val lambda1835561873: @Composable RowScope.() -> Unit = {
        Text("Googleでログイン", style = MaterialTheme.typography.titleMedium)
    }

    /**
     * The LazyItemScope receiver means this is emitted as the content of a lazy list item, not as
     * a row or plain slot.
     */
    val lambda1195985726: @Composable LazyItemScope.() -> Unit =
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

    val lambdaMinus1923568445: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                "まだドライブが割り当てられていません。管理者へ連絡し、割当後にログインし直してください。",
                modifier = Modifier.padding(top = 24.dp),
            )
        }

    val lambda1590700465: @Composable RowScope.() -> Unit = { Text("移動") }

    val lambda491044314: @Composable RowScope.() -> Unit = { Text("コピー") }

    val lambdaMinus2118023047: @Composable RowScope.() -> Unit = { Text("削除") }

    val lambda1216018888: @Composable RowScope.() -> Unit = { Text("再読込み") }

    val lambdaMinus826008691: @Composable RowScope.() -> Unit = { Text("共有・権限") }

    val lambda944525853: @Composable RowScope.() -> Unit = { Text("＋ 追加") }

    val lambda1928202291: @Composable () -> Unit = { Text("ファイルをアップロード") }

    val lambda1127698922: @Composable () -> Unit = { Text("フォルダーを作成") }

    val lambda1807697100: @Composable RowScope.() -> Unit = { Text("続きを表示") }

    // 目の形のアイコン: 上下 2 本の二次曲線と中央の円
    val lambda328221650: @Composable () -> Unit =
        {
            val color = MaterialTheme.colorScheme.primary
            Canvas(modifier = Modifier.size(24.dp)) {
                val w = size.width
                val h = size.height
                val path =
                    Path().apply {
                        moveTo(0f, h / 2)
                        // The control point lies above the canvas, but the curve's midpoint only
                        // rises to h / 8, which is 3 dp from the top on the 24 dp canvas.
                        quadraticTo(w / 2, -h / 4, w, h / 2)
                        // This mirrors the upper edge: a control point at 1.25h brings the lower
                        // midpoint to 7h / 8, so the outline is symmetric about h / 2.
                        quadraticTo(w / 2, h * 1.25f, 0f, h / 2)
                        close()
                    }
                // The stroke width is converted inside the draw scope, so it stays 2 dp at any
                // screen density, and the outline is drawn as a line, not filled.
                drawPath(path, color = color, style = Stroke(width = 2.dp.toPx()))
                // This is drawn after the outline with the default fill at the canvas centre, so
                // it sits on top; w / 7 is about 3.4 dp at 24 dp.
                drawCircle(color = color, radius = w / 7)
            }
        }

    val lambda1086083212: @Composable () -> Unit = { Text("⋮", style = MaterialTheme.typography.headlineMedium) }

    val lambda1840583568: @Composable () -> Unit = { Text("端末に保存") }

    val lambdaMinus1228720953: @Composable () -> Unit = { Text("開く") }

    val lambdaMinus332489783: @Composable () -> Unit = { Text("共有・権限を設定") }

    val lambda115625802: @Composable () -> Unit = { Text("共有リンクをコピー") }

    val lambda563741387: @Composable () -> Unit = { Text("名前を変更") }

    val lambda1011856972: @Composable () -> Unit = { Text("移動") }

    val lambda1459972557: @Composable () -> Unit = { Text("コピー") }

    /**
     * The label is given as Unicode escapes, and only the error colour sets it apart from the
     * plain menu labels.
     */
    val lambda1908088142: @Composable () -> Unit =
        {
            val delete = "\u524A\u9664"
            Text(
                delete,
                color = MaterialTheme.colorScheme.error,
            )
        }

    val lambdaMinus1454579895: @Composable () -> Unit = { Text("名前") }

    val lambdaMinus1955367887: @Composable RowScope.() -> Unit = { Text("確定") }

    val lambdaMinus1467320781: @Composable RowScope.() -> Unit = { Text("キャンセル") }

    val lambda549533378: @Composable () -> Unit = { Text("削除の確認") }

    /**
     * The error colour marks this confirm button as the destructive choice, next to the plain
     * cancel button.
     */
    val lambdaMinus115419845: @Composable RowScope.() -> Unit =
        {
            val deleteLabel = "\u524A\u9664\u3059\u308B"
            Text(
                deleteLabel,
                color = MaterialTheme.colorScheme.error,
            )
        }

    val lambda3021629: @Composable RowScope.() -> Unit =
        {
            val cancelLabel = "\u30AD\u30E3\u30F3\u30BB\u30EB"
            Text(cancelLabel)
        }

    val lambdaMinus1847968561: @Composable RowScope.() -> Unit = { Text("再読込み") }

    val lambda1224939044: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                "この場所にフォルダーはありません。",
                modifier = Modifier.padding(vertical = 24.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }

    val lambdaMinus488598992: @Composable RowScope.() -> Unit = { Text("続きを表示") }

    val lambda1619147639: @Composable RowScope.() -> Unit = { Text("キャンセル") }
}
