/*
 * Tests the server settings screen opened from the account menu: sections, saved and refused
 * fields, tags, a group folder with quota and access, a profile image picked from the drive, and
 * the password, two-factor and backup-code flows. The helpers read the signed-in account's stores
 * on the server, so each check compares the screen with what was actually saved. Most changes go
 * through a 確定 confirmation before the save message appears. openSettings reuses the running
 * activity once a test has launched one, so a test can close the screen and open it again.
 */
package jp.pelveno.caramel

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import jp.pelveno.caramel.stubs.StubDocuments
import jp.pelveno.caramel.stubs.StubSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {
    private val hana get() = server.users.getValue("hana@example.com")
    /**
     * record uses single(), so it fails when the section holds no record or more than one.
     */
    private fun store(section: String) = server.settings.store(hana, section)
    private fun record(section: String) = store(section).records.single()

    @Test fun opensSwitchesReloadsAndCloses() {
        openSettings()
        section("タグ")
        await("まだ登録されていません。")
        // The tag is written to the server store directly, so it shows only after 再読込.
        store("tags").records += mutableMapOf("id" to "tag-x", "name" to "社外秘", "level" to "public")
        tap("再読込")
        await("社外秘")
        tap("閉じる")
        // After closing, neither the empty message nor the tag shows; opening again skips the
        // drive because an activity is already running.
        assertFalse(shown("まだ登録されていません。") || shown("社外秘"))
        openSettings()
    }

    @Test fun savesFieldsAndRefusesAWrongValue() {
        openSettings()
        section("共有ポリシー")
        await("共有リンクを許可")
        // The first toggle, link sharing, is turned off and saved as "0", and only "7" of "7日" is
        // stored.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.onNodeWithTag("setting-link_expire_days").performTextReplacement("7日")
        tap("保存")
        await("変更を保存しました。")
        assertEquals(listOf("0", "7"), store("sharing").fields.take(2).map { it.value })
        section("パスワード規則")
        // A minimum length of 4 is refused, and the stored value stays 10.
        compose.onNodeWithTag("setting-min_length").performTextReplacement("4")
        tap("保存")
        await("設定が受け付けられませんでした。")
        assertEquals("10", store("password_policy").fields.first().value)
    }

    @Test fun createsRenamesAndDeletesTags() {
        openSettings()
        section("タグ")
        type("タグ名", "社外秘")
        // The level menu changes from public to restricted, which is stored as "restricted".
        tap("公開 ▾")
        tap("制限付き")
        tap("作成")
        tap("確定")
        await("変更を保存しました。")
        assertEquals(listOf("社外秘", "restricted"), listOf(record("tags")["name"], record("tags")["level"]))
        tap("社外秘")
        type("タグ名", "部外秘")
        tap("更新")
        tap("確定")
        await("部外秘")
        // A second tag of the same name is refused.
        tap("新規")
        type("タグ名", "部外秘")
        tap("作成")
        tap("確定")
        await("設定が受け付けられませんでした。")
        // Empties the name field that was left from the refused attempt before the tag is chosen.
        type("タグ名", "")
        tap("部外秘")
        tap("削除")
        tap("確定")
        await("まだ登録されていません。")
        assertTrue(store("tags").records.isEmpty())
    }

    @Test fun managesAGroupFolder() {
        openSettings()
        section("グループフォルダ")
        type("グループフォルダ名", "営業資料")
        tap("グループフォルダを作成")
        tap("営業資料")
        tap("無制限 ▾")
        // 5 GB is stored in bytes: 5 × 1024³ = 5368709120; the first toggle stores acl as "1".
        tap("5 GB")
        compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        tap("変更を保存")
        tap("確定")
        await("変更を保存しました。")
        assertEquals(listOf("5368709120", "1"), listOf(record("groupfolders")["quota"], record("groupfolders")["acl"]))
        choose("アクセスするグループを追加", "営業", "営業部（sales）")
        await("この権限を保存")
        tap("共有")
        tap("この権限を保存")
        tap("確定")
        await("変更を保存しました。")
        // The group's permissions are stored as a JSON object that maps the group id to a number.
        assertEquals("""{"sales":15}""", record("groupfolders")["groups"])
        choose("権限を管理できる人を追加", "田中", "田中 健（acct-ken）")
        await("acct-ken（ユーザー）")
        // The first 外す removes the group, leaving no groups with access.
        compose.onAllNodesWithText("外す").onFirst().performClick()
        tap("確定")
        await("アクセスするグループはありません。")
        tap("削除")
        // Deletion asks for the folder's name: a partial name keeps 削除する disabled, and the full
        // name enables it.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("営業")
        compose.onNodeWithText("削除する").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("営業資料")
        tap("削除する")
        await("まだ登録されていません。")
    }

    @Test fun picksAnImageFromTheDriveAndResetsIt() {
        openSettings()
        // The image is picked by browsing the drive, then confirmed in the preview with its own 保存
        // button.
        tap("Xdriveから選択")
        tap("▸ 資料")
        tap("写真.png")
        await("プロフィール画像を確認")
        compose.onAllNodesWithText("保存").onLast().performClick()
        await("変更を保存しました。")
        assertTrue("avatar" in server.settings.images)
        tap("既定に戻す")
        tap("確定")
        settle()
        assertFalse("avatar" in server.settings.images)
    }

    @Test fun changesThePasswordTwoFactorAndBackupCodes() {
        openSettings()
        section("パスワード・二要素認証")
        // A wrong current password makes the change fail with the permission message, and 再読込
        // resets the form before the right one is tried.
        type("現在のパスワード", "wrong-pass")
        type("新しいパスワード", "caramel-2026")
        type("新しいパスワード（確認）", "caramel-2026")
        compose.onAllNodesWithText("パスワードを変更").onLast().performClick()
        tap("確定")
        await("設定の操作権限または現在のパスワードを確認できませんでした。")
        tap("再読込")
        type("現在のパスワード", "xdrive-pass")
        type("新しいパスワード", "caramel-2026")
        type("新しいパスワード（確認）", "caramel-2026")
        compose.onAllNodesWithText("パスワードを変更").onLast().performClick()
        tap("確定")
        await("変更を保存しました。")
        assertEquals("caramel-2026", server.settings.passwords[hana.accountId])
        type("現在のパスワード", "caramel-2026")
        tap("認証アプリを設定する")
        await("認証アプリへキーを登録し、6桁のコードで確認してください。")
        type("現在のパスワード", "caramel-2026")
        // The code is computed from the secret the server is holding until setup is confirmed.
        type("認証コード", StubSettings.totp(server.settings.pendingTotp.getValue(hana.accountId)))
        tap("有効化する")
        await("二要素認証を無効にする")
        type("現在のパスワード", "caramel-2026")
        tap("新しい復旧コードを生成")
        tap("確定")
        await("発行済み 10個")
        StubDocuments.install(app.cacheDir)
        tap("保存する")
        pickerResult(Intent().setData(StubDocuments.put("codes.txt", ByteArray(0))))
        await("復旧コードを保存しました。")
        // The saved file has 12 lines after trimming, two more than the 10 codes issued.
        assertEquals(12, String(StubDocuments.read("codes.txt")!!).trim().lines().size)
        type("現在のパスワード", "caramel-2026")
        tap("二要素認証を無効にする")
        tap("確定")
        await("認証アプリを設定する")
        // After disabling, the security details report totp_state "0".
        assertEquals("0", store("security").details["totp_state"])
    }

    /**
     * The label is matched by hasText together with hasSetTextAction, so only an editable field
     * with that label is chosen.
     */
    private fun type(label: String, value: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    /**
     * Opens the add dialog, searches the query, picks the candidate from the results and confirms.
     */
    private fun choose(button: String, query: String, candidate: String) {
        tap(button)
        compose.onNodeWithTag("settings-search").performTextReplacement(query)
        compose.onAllNodesWithText("検索").onLast().performClick()
        settle()
        tap(candidate)
        tap("確定")
    }

    private fun section(label: String) {
        // Scrolls the section list until the label is composed, then taps it.
        compose.onNodeWithTag("settings-sections").performScrollToNode(hasText(label))
        tap(label)
    }

    private fun openSettings() {
        // Opens the drive only when no activity has been launched yet in this test.
        if (launchedCount() == 0) openDrive()
        menuItem("Xdriveの設定")
        await("表示名")
    }
}
