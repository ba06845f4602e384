/*
 * Exercises the sharing and permissions dialog against the server's "scope-team" drive. Each test
 * opens the dialog from an entry's menu and drives it by its visible texts and test tags. It then
 * checks both the screen and the server's own model: a file's shares and a folder's rules. Some
 * tests change that model directly, to act as another user, and then expect a reload or a refusal.
 */
package jp.pelveno.caramel

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import jp.pelveno.caramel.stubs.StubShare
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SharingTest : AppTest() {
    /**
     * A getter rather than a stored value, so each use reads the drive from the server's model as
     * it is at that moment.
     */
    private val team get() = server.drives.getValue("scope-team")
    /**
     * single throws unless exactly one node in the drive has this name.
     */
    private val file get() = team.nodes.values.single { it.name == "はじめに.txt" }
    private val papers get() = team.nodes.values.single { it.name == "資料" }

    @Test fun showsAndReloadsShares() {
        // Both shares exist before the dialog opens, so they must appear without a reload; the
        // label given here is the text awaited below.
        team.share(file, StubShare.USER, "acct-ken", 1, "")
        team.share(file, StubShare.LINK, "", 1, "社外向け")
        openSharing("はじめに.txt")
        await("田中 健")
        await("社外向け")
        // This group share is added after the dialog has loaded, so "営業部", the display name of
        // "sales", appears only after the reload.
        team.share(file, StubShare.GROUP, "sales", 3, "")
        tap("再読込")
        await("営業部")
    }

    @Test fun createsCopiesChangesAndStopsALink() {
        openSharing("はじめに.txt")
        await("まだ共有されていません。")
        tap("共有リンクを作成")
        compose.onNode(hasSetTextAction() and hasText("リンク名（任意）")).performTextReplacement("社外向け")
        // A slash-separated date is rejected with the format message and a disabled button; the
        // hyphenated form below is accepted.
        compose.onNodeWithTag("share-expiration").performTextReplacement("2099/12/31")
        await("有効期限は YYYY-MM-DD の形で入力してください。")
        // The form's confirm button has the same text as the button that opened it, so the last
        // matching node is taken.
        last("共有リンクを作成").assertIsNotEnabled()
        compose.onNodeWithTag("share-expiration").performTextReplacement("2099-12-31")
        last("共有リンクを作成").performClick()
        await("変更を保存しました。")
        val link = file.shares.single()
        assertEquals(listOf("社外向け", "2099-12-31"), listOf(link.label, link.expiration))
        tap("リンクをコピー")
        assertEquals(link.url, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        tap("設定")
        tap("編集")
        last("設定").performClick()
        // The next check reads the model directly rather than the screen, so the UI must finish
        // its work first.
        settle()
        assertEquals(3, link.permissions)
        tap("共有を停止")
        last("共有を停止").performClick()
        await("まだ共有されていません。")
        assertTrue(file.shares.isEmpty())
    }

    @Test fun sharesWithAGroupFoundBySearchAndRefusesAStaleEdit() {
        openSharing("はじめに.txt")
        // The first text field in the dialog is the recipient search.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("営業")
        tap("検索")
        tap("＋ 営業部")
        last("設定").performClick()
        await("営業部")
        assertEquals(listOf(StubShare.GROUP to "sales"), file.shares.map { it.type to it.recipient })
        // Someone else changes the shares meanwhile.
        team.share(file, StubShare.USER, "acct-ken", 1, "")
        tap("共有を停止")
        last("共有を停止").performClick()
        await("別の操作で設定が変わりました。再読込してから編集してください。")
        assertEquals(2, file.shares.size)
    }

    @Test fun setsFolderPermissionsAndResetsThem() {
        openSharing("資料")
        tap("詳細権限を有効にする")
        tap("有効にする")
        await("詳細権限を有効にしました。")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("田中")
        last("検索").performClick()
        settle()
        tap("＋ 田中 健")
        // After these three taps the rule must be saved with mask 3 and permissions 1 for the
        // account.
        tap("閲覧－")
        tap("編集－")
        tap("編集○")
        tap("権限を保存")
        await("変更を保存しました。")
        assertEquals(listOf(listOf("acct-ken", 3, 1)), papers.rules.map { listOf(it.id, it.mask, it.permissions) })
        tap("すべて継承に戻す")
        settle()
        assertTrue(papers.rules.isEmpty())
    }

    @Test fun closesAndOpensAgain() {
        openSharing("資料")
        tap("閉じる")
        assertFalse(shown("「資料」の共有・権限"))
        menu("資料", "共有・権限を設定")
        await("「資料」の共有・権限")
        await("詳細権限を有効にする")
    }

    private fun last(text: String) = compose.onAllNodesWithText(text).onLast()

    private fun openSharing(entry: String) {
        openDrive()
        menu(entry, "共有・権限を設定")
        await("「$entry」の共有・権限")
    }
}
