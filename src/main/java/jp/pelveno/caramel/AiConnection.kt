package jp.pelveno.caramel

/**
 * The user's connected AI state: whether a backend is connected, its models, a display [label], the known
 * [accounts] with the active [accountId], the [welcome] flag and the reasoning efforts offered per model.
 */
data class AiConnection(
  val connected: Boolean,
  val models: List<String>,
  val label: String = "",
  val accounts: List<AiAccount> = emptyList(),
  val accountId: String = "",
  val welcome: Boolean = false,
  val reasoningEfforts: Map<String, List<String>> = emptyMap(),
)
