/*
 * Maps the selectable model ids to display labels in a fixed order and derives from an AiState
 * whether inference can run. If it cannot, it also derives the notice to show. The notice checks
 * run in order: connection, model list, model availability, then effort support.
 */
package jp.pelveno.caramel

val AI_MODELS = linkedMapOf(
  "gpt-6.1-sol" to "GPT-6.1 Sol",
  "gpt-6-astra" to "GPT-6 Astra",
  "gpt-6.1-terra" to "GPT-6.1 Terra",
  "gpt-6-sol" to "GPT-6 Sol",
  "gpt-6-luna" to "GPT-6 Luna",
  "gpt-5.6-sol" to "GPT-5.6 Sol",
  "gpt-5.6-terra" to "GPT-5.6 Terra",
  "gpt-5.6-luna" to "GPT-5.6 Luna"
)

/**
 * A known id gives its label, so "gpt-6-sol" gives "GPT-6 Sol". An unknown id is shown as it is,
 * and a blank id gives the select-a-model prompt.
 */
fun aiModelLabel(model: String): String = AI_MODELS[model] ?: model.ifBlank { "モデルを選択" }

fun aiModelChoices(state: AiState): List<String> = AI_MODELS.keys.toList()

fun AiState.supportsEffort(value: String): Boolean =
  (reasoningEfforts[model] ?: listOf("xhigh", "max", "ultra")).contains(value)

val AiState.modelAvailable: Boolean
  get() = connected && model.isNotBlank() && models.contains(model)

val AiState.canInfer: Boolean
  get() = modelAvailable && supportsEffort(effort)

val AiState.modelNotice: String
  get() = when {
    !connected -> ""
    models.isEmpty() -> "利用できるモデルを確認できません。接続設定から再接続してください。"
    !modelAvailable -> "選択中の${aiModelLabel(model)}は現在利用できません。モデルを選び直してください。"
    !supportsEffort(effort) -> "${aiModelLabel(model)}は推論強度${effort}に対応していません。強度を選び直してください。"
    else -> ""
  }
