package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver matches Material3 button content slots, so this can be passed directly as a
 * button's content.
 */
internal val invitationCloseLabel: @Composable RowScope.() -> Unit = { Text("閉じる") }

internal val invitationSendLabel: @Composable RowScope.() -> Unit = {
    Text("登録して案内メールを送る")
}

/**
 * No receiver here, so it fits a text field's label slot.
 */
internal val invitationEmailAddressLabel: @Composable () -> Unit = {
    Text("メールアドレス")
}

internal val invitationXdriveIdLabel: @Composable () -> Unit = { Text("割り当てるXdrive ID") }

internal val invitationDisplayNameLabel: @Composable () -> Unit = {
    Text("Caramelでの表示名（任意）")
}

internal val invitationResendLabel: @Composable RowScope.() -> Unit = {
    Text("案内メールを再送")
}

internal val invitationAddAnotherLabel: @Composable RowScope.() -> Unit = {
    Text("別の人を登録")
}
