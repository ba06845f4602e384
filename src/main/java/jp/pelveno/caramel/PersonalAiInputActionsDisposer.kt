/*
 * Used as DisposableEffect cleanup; after disposal the controller holds an empty map rather than
 * the old registrations.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.DisposableEffectResult

/** 破棄時に入力操作の登録を空にする。 */
class PersonalAiInputActionsDisposer(private val controller: PersonalAiController) : DisposableEffectResult {
    override fun dispose() {
        controller.inputActions = emptyMap()
    }
}
