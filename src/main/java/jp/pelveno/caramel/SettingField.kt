/*
 * Serializable setting record whose value is always held as a string, next to its kind and
 * choices.
 */
package jp.pelveno.caramel

import kotlinx.serialization.Serializable

@Serializable
data class SettingField(
    val key: String,
    val label: String,
    val value: String,
    val kind: String,
    val choices: List<String>,
    val editable: Boolean,
    val help: String,
)
