package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// ============================================================ ボタンラベル / 共通テキスト

// --- 「共有リンクを作成」ボタンテキスト ---
private val createLinkButtonLabel: @Composable RowScope.() -> Unit = {
    Text("共有リンクを作成")
}

// --- 「リンクをコピー」ボタンテキスト ---
private val copyLinkButtonLabel: @Composable RowScope.() -> Unit = {
    Text("リンクをコピー")
}

// --- 「設定」ボタンテキスト ---
private val settingsButtonLabel: @Composable RowScope.() -> Unit = {
    Text("設定")
}

// --- 「共有を停止」ボタンテキスト ---
private val stopSharingTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text("共有を停止")
}

// --- 「詳細権限を有効にする」ボタンテキスト ---
private val enableAdvancedPermissionsLabel: @Composable RowScope.() -> Unit = {
    Text("詳細権限を有効にする")
}

// --- 「すべて継承に戻す」ボタンテキスト ---
private val resetToInheritedLabel: @Composable RowScope.() -> Unit = {
    Text("すべて継承に戻す")
}

// --- 「再読込」ボタンテキスト ---
private val reloadLabel: @Composable RowScope.() -> Unit = {
    Text("再読込")
}

// --- 「権限を保存」ボタンテキスト ---
private val savePermissionsLabel: @Composable RowScope.() -> Unit = {
    Text("権限を保存")
}

// --- 「閉じる」ボタンテキスト ---
private val closeLabel: @Composable RowScope.() -> Unit = {
    Text("閉じる")
}

// --- 「有効にする」ボタンテキスト ---
private val enableLabel: @Composable RowScope.() -> Unit = {
    Text("有効にする")
}

// --- 「取消」ボタンテキスト ---
private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}

// --- 「詳細権限を有効にする」テキスト ---
private val enableAdvancedPermissionsText: @Composable () -> Unit = {
    Text("詳細権限を有効にする")
}

// --- 「このグループフォルダ全体で〜」案内テキスト ---
private val inheritanceNotice: @Composable () -> Unit = {
    Text(
        "このグループフォルダ全体で、ユーザー・グループ別の詳細権限が有効になります。" +
            "保存済みの権限設定がある場合は、それも適用されます。"
    )
}

// --- 「共有を停止」ボタンテキスト ---
private val stopSharingConfirmButtonLabel: @Composable RowScope.() -> Unit = {
    Text("共有を停止")
}

// --- 「取消」ボタンテキスト ---
private val cancelConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}

// --- 「共有を停止」テキスト ---
private val stopSharingTextLabel: @Composable () -> Unit = {
    Text("共有を停止")
}

// --- 「ユーザー・グループ名」ラベル ---
private val userOrGroupNameLabel: @Composable () -> Unit = {
    Text("ユーザー・グループ名")
}

// --- 「検索」ボタンテキスト ---
private val searchLabel: @Composable RowScope.() -> Unit = {
    Text("検索")
}

// --- 「リンク名（任意）」ラベル ---
private val linkNameLabel: @Composable () -> Unit = {
    Text("リンク名（任意）")
}

// --- 「有効期限（YYYY-MM-DD / 空欄は期限なし）」ラベル ---
private val expiryLabel: @Composable () -> Unit = {
    Text("有効期限（YYYY-MM-DD / 空欄は期限なし）")
}

// --- 「取消」ボタンテキスト ---
private val cancelDialogLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}
