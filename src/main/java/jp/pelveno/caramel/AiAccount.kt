package jp.pelveno.caramel

/** A connected ChatGPT account: its registration id and the label shown for it. */
data class AiAccount(val id: String, val label: String)
