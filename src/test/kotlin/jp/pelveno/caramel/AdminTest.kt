/*
 * Compose UI tests, built on AppTest and its stub server, that drive the admin screens end to end:
 * the audit log, role and status changes, and user registration. Each test acts through visible
 * texts and test tags. It then checks both what the screen shows and what the stub server
 * recorded, such as roles, statuses, sent mail and drive access.
 */
package jp.pelveno.caramel

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import jp.pelveno.caramel.stubs.StubAdmin
import jp.pelveno.caramel.stubs.StubDocuments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdminTest : AppTest() {
    /**
     * Getters rather than vals, so each read looks up the stub server's current record for that
     * user.
     */
    private val hana get() = server.users.getValue("hana@example.com")
    private val ken get() = server.users.getValue("ken@example.com")

    @Test fun auditLogFiltersPagesShowsAndSaves() {
        openDrive()
        // What the routes recorded: the sign-in above, then a run of new folders.
        repeat(11) { server.audit(hana, "files.create_folder", "succeeded", "フォルダ$it", "f-$it") }
        menuItem("監査ログ")
        await("10件を表示")
        tapTag("audit-more")
        await("12件を表示")
        assertTrue(shown("auth.mobile_login"))
        // Among the folder names numbered 0 to 10, only the one for 3 contains this query, hence
        // one row.
        filter("query", "フォルダ3")
        tapTag("audit-apply")
        await("1件を表示")
        // A slash-separated date is not in the expected format, so apply reports a format error
        // instead of filtering.
        filter("start_date", "2026/01/01")
        tapTag("audit-apply")
        await("日時は 年-月-日T時:分 の形式で入力してください。")
        // Resetting the filters brings back the unfiltered first page of 10.
        tap("既定に戻す")
        await("10件を表示")
        compose.onAllNodesWithTag("audit-row").onFirst().performScrollTo().performClick()
        await("監査ログの詳細")
        tap("一覧に戻る")
        // The stub document store is installed before export so the picker result can name a file
        // it holds and the test can read back.
        StubDocuments.install(app.cacheDir)
        tapTag("audit-export")
        pickerResult(Intent().setData(StubDocuments.put("audit.csv", ByteArray(0))))
        await("CSVを保存しました。")
        // 13 lines, one more than the 12 records listed before filtering.
        assertEquals(13, String(StubDocuments.read("audit.csv")!!).trim().lines().size)
        tapTag("audit-close")
        assertFalse(shown("監査ログの詳細") || shown("件を表示"))
    }

    @Test fun theAuditLogIsForAdminsOnly() {
        // ken is a plain user, so the account menu offers logout but neither admin item.
        launch()
        signIn("ken@example.com")
        tap("アカウント")
        assertTrue(shown("ログアウト"))
        assertFalse(shown("監査ログ") || shown("利用者の管理"))
    }

    @Test fun changesRolesAndAccountStatus() {
        // A pending invitation is listed with a null lifecycle_version.
        server.admin.invitations["sora@example.com"] = StubAdmin.StubInvitation("inv-sora", "sora@example.com", "user", null)
        openDrive()
        menuItem("利用者の管理")
        await("ken@example.com")
        await("sora@example.com")
        // The only admin can't step down.
        tapTag("roles-person-acct-hana")
        // A role change is chosen, confirmed, then saved; for the only admin the server refuses
        // it.
        tapTag("roles-user")
        tapTag("roles-confirm")
        tapTag("roles-save")
        await("最後の管理者は停止・削除や役割の変更ができません。")
        // Making ken an admin here is what later lets hana step down.
        tapTag("roles-choose-person")
        tapTag("roles-person-acct-ken")
        tapTag("roles-admin")
        tapTag("roles-confirm")
        tapTag("roles-save")
        await("役割を「管理者」に変更しました。")
        assertEquals("admin", ken.role)
        // Each lifecycle toggle followed by save flips the status: registered to disabled, then
        // back to registered.
        tapTag("roles-lifecycle-status")
        tapTag("roles-save")
        await("ken@example.com：利用を停止しました。")
        assertEquals("disabled", ken.status)
        tapTag("roles-lifecycle-status")
        tapTag("roles-save")
        await("ken@example.com：利用を再開しました。")
        assertEquals("registered", ken.status)
        // Now hana may step down, and the dialog closes as she is no longer an admin.
        tapTag("roles-choose-person")
        tapTag("roles-person-acct-hana")
        tapTag("roles-user")
        tapTag("roles-confirm")
        tapTag("roles-save")
        settle()
        assertEquals("user", hana.role)
        assertFalse(shown("ken@example.com"))
        tap("アカウント")
        assertFalse(shown("利用者の管理"))
    }

    @Test fun registersAUserWhoThenSignsIn() {
        openDrive()
        menuItem("利用者を登録")
        // An address without @ keeps submit disabled even with a target filled in.
        compose.onNodeWithTag("invitation-email").performTextReplacement("sora-example.com")
        compose.onNodeWithTag("invitation-target").performTextReplacement("sora")
        compose.onNodeWithTag("invitation-submit").assertIsNotEnabled()
        compose.onNodeWithTag("invitation-email").performTextReplacement("sora@example.com")
        // Write access is chosen here; the final assertion expects it on both scopes.
        tapTag("invitation-access-write")
        tapTag("invitation-submit")
        await("登録しました。案内メールの送信を受け付けました。")
        // Reissuing sends a second mail to the same address, so the outbox holds it twice.
        tap("リンクを再発行する")
        assertEquals(listOf("sora@example.com", "sora@example.com"), server.admin.outbox.map { it.first })
        tap("続けて登録する")
        compose.onNodeWithTag("invitation-email").performTextReplacement("ken@example.com")
        compose.onNodeWithTag("invitation-target").performTextReplacement("ken")
        tapTag("invitation-submit")
        // Registering an address that already has an account is rejected.
        await("このメールアドレスは登録済みです。")
        tapTag("invitation-close")
        menuItem("ログアウト")
        // sora signs in with the new registration, and her drives map shows write access on both
        // scopes.
        signIn("sora@example.com")
        assertEquals(mapOf("scope-team" to "write", "scope-archive" to "write"), server.users.getValue("sora@example.com").drives)
    }

    /**
     * Types into the filter field tagged "audit-filter-" plus the key, e.g. "audit-filter-query".
     */
    private fun filter(key: String, value: String) = compose.onNodeWithTag("audit-filter-$key").performTextReplacement(value)

}
