/*
 * Shows the current model as a button that opens a dropdown of choices. Picking an item closes the
 * menu and passes the model to controller.chooseModel. Only the open flag is local, and everything
 * else is read from AiState. The button and every item are disabled unless the state is connected,
 * not busy, has no pending confirmation and is not on the welcome screen. An item is also disabled
 * when its model is missing from state.models.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** モデルピッカー。 */
@Composable
fun AiModelPicker(state: AiState, controller: PersonalAiController) {
    // This flag is remembered only while the picker stays in composition. Tapping outside the menu
    // clears it through onDismissRequest.
    var open by remember { mutableStateOf(false) }
    val selectable = state.connected && !state.busy
        && state.confirmation == null && !state.welcome

    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        TextButton(
            onClick = { open = true },
            modifier = Modifier.testTag("ai-model-picker"),
            enabled = selectable,
        ) {
            Text(
                // 選択中モデルの現在の利用可否をボタン自体に示す。
                aiModelLabel(state.model) + if (state.modelAvailable) " ▾" else "（利用不可） ▾",
            )
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            // メニューの高さは最大420dpまで。
            modifier = Modifier.heightIn(max = 420.dp),
        ) {
            // The choices can include models absent from state.models. Those are still listed with
            // a note but cannot be picked.
            aiModelChoices(state).forEach { model ->
                // state.models にあるモデルだけを選択可能にする。
                val selectableModel = state.models.contains(model)
                DropdownMenuItem(
                    text = {
                        // 選択中モデルはチェックで示す。
                        val mark = if (state.model == model) "✓ " else ""
                        val note = if (!selectableModel) "（利用不可）" else ""
                        Text("$mark${aiModelLabel(model)}$note")
                    },
                    onClick = {
                        open = false
                        controller.chooseModel(model)
                    },
                    enabled = selectable && selectableModel,
                )
            }
        }
    }
}
