/*
 * Drives the AI request workspace through its UI: the connection prompt, a ChatGPT login that ends
 * in an error, drafts kept per conversation, the history menu, attachments with their size limit,
 * the camera and voice input. Every test starts from openWorkspace, which signs in, opens the team
 * drive and taps the AI button. draft replaces the text of the field tagged ai-draft and then
 * waits for the screen to settle. history opens the ⋯ menu and its conversations item, where tests
 * switch, create and delete conversations.
 */
package jp.pelveno.caramel

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import jp.pelveno.caramel.stubs.StubDocuments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

class AiWorkspaceTest : AppTest() {
    /**
     * The first 閉じる dismisses the connection prompt; the second closes the workspace, and the
     * account menu then leads to the connection settings with ChatGPT's own button.
     */
    @Test fun opensChecksTheConnectionAndCloses() {
        openWorkspace()
        await("本人のChatGPTに接続してください")
        tap("閉じる")
        assertFalse(shown("AIへの依頼"))
        tap("AIに依頼")
        await("AIへの依頼")
        tap("閉じる")
        menuItem("AIの接続設定")
        await("Continue with ChatGPT")
    }

    /**
     * After the failed login, returning to the conversation must still leave the draft field
     * taking text.
     */
    @Test fun chatGptLoginEndsInTheCodesErrorAndTheWorkspaceStaysUsable() {
        openWorkspace()
        tap("ChatGPTに接続")
        tap("Continue with ChatGPT")
        await("失敗")
        tap("会話へ戻る")
        draft("使えますか")
        compose.onNodeWithTag("ai-draft").assertTextContains("使えますか")
    }

    @Test fun keepsDraftsInConversationsAndDeletesOne() {
        openWorkspace()
        draft("最初の依頼")
        // A draft past 16,000 characters is ignored.
        draft("長".repeat(16_001))
        // The first draft is still in the field after the over-long replacement.
        compose.onNodeWithTag("ai-draft").assertTextContains("最初の依頼")
        history()
        tap("新しい会話")
        tap("会話へ戻る")
        draft("次の依頼")
        history()
        tap("履歴")
        // The button and the two conversations.
        assertEquals(3, compose.onAllNodesWithText("新しい会話", substring = true).fetchSemanticsNodes().size)
        // The earlier conversation, in the history menu.
        compose.onAllNodesWithText("新しい会話").onLast().performClick()
        settle()
        tap("会話へ戻る")
        await("最初の依頼")
        history()
        // The first tap starts the deletion, and a second node with the same text appears;
        // onNodeWithText would fail on two matches, so the last one is clicked.
        tap("削除")
        compose.onAllNodesWithText("削除").onLast().performClick()
        settle()
        // A fresh conversation takes the deleted one's place; the other one still holds its draft.
        tap("履歴")
        await("✓ 新しい会話")
        compose.onAllNodesWithText("新しい会話").onLast().performClick()
        settle()
        tap("会話へ戻る")
        await("次の依頼")
        assertFalse(shown("最初の依頼"))
    }

    @Test fun attachesFilesListsAndRemovesThem() {
        openWorkspace()
        StubDocuments.install(app.cacheDir)
        // Both files come back in one result, the first as the clip's first item and the second
        // added to it, so the count reads 2.
        val files = listOf(StubDocuments.put("議事録.txt", "第1回".toByteArray()), StubDocuments.put("予算.csv", "項目,金額\n".toByteArray()))
        tap("＋ 添付")
        pickerResult(Intent().apply { clipData = ClipData.newRawUri("", files[0]).apply { addItem(ClipData.Item(files[1])) } })
        await("添付・参照 2件")
        tap("添付・参照 2件")
        await("議事録.txt")
        // The × label removes only that attachment, and the other one stays.
        tap("議事録.txt ×")
        assertFalse(shown("議事録.txt"))
        tap("会話へ戻る")
        tap("＋ 添付")
        // An 11 MiB file is over the 10 MiB limit, so it is refused while the one earlier
        // attachment stays, and the count still reads 1.
        pickerResult(Intent().setData(StubDocuments.put("大きい.bin", ByteArray(11 * 1024 * 1024))))
        await("添付は1件10MiBまでです。")
        await("添付・参照 1件")
    }

    @Test fun voiceGoesToTheDraftAndTheCameraFindsNone() {
        val scenario = openWorkspace()
        tap("撮影")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        }
        await("利用できるカメラがありません。")
        // Both the dialog and the workspace show 閉じる, so the last match is used to close the
        // dialog.
        compose.onAllNodesWithText("閉じる").onLast().performClick()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Has the shadow report on-device recognition as available before the voice button is
        // tapped.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        tap("音声入力")
        // The shadow of the recognizer created by the tap fires the callbacks: "ready" shows the
        // recording state, and the results put the phrase into the draft.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        await("録音中")
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("資料をまとめて")) })
        settle()
        compose.onNodeWithTag("ai-draft").assertTextContains("資料をまとめて")
    }

    /**
     * Returns the scenario so that a test can reach the activity, as the camera test does.
     */
    private fun openWorkspace() = openDrive().also {
        tap("AIに依頼")
        await("AIへの依頼")
    }

    private fun draft(text: String) {
        compose.onNodeWithTag("ai-draft").performTextReplacement(text)
        settle()
    }

    private fun history() {
        tap("⋯")
        tap("会話の履歴・新規・削除")
    }
}
