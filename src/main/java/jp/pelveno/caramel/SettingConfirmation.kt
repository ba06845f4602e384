package jp.pelveno.caramel

/** Setting confirmation with a title, a message and the action that applies the change. */
data class SettingConfirmation(val title: String, val message: String, val apply: () -> Unit)
