/*
 * Covers the app's start: the sign-in screen, Google sign-ins answered by GoogleSignInStub, a
 * saved login restored on the next launch, and logout. Each test checks the texts shown, and where
 * it matters, the server's sessions and revoked tokens too.
 */
package jp.pelveno.caramel

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import jp.pelveno.caramel.stubs.GoogleSignInStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test fun opensToTheSignInScreen() {
        launch()
        compose.onNodeWithText("Googleでログイン").assertIsDisplayed()
        assertFalse(shown("ログインを再開"))
    }

    @Test fun signsInAndListsEveryDrive() {
        launch()
        tap("Googleでログイン")
        await("チームドライブ")
        await("アーカイブ")
        assertEquals(1, server.sessions.size)
    }

    @Test fun theOnlyDriveOpensByItself() {
        // In the server's seed this account is assigned one drive only, so the drive's listing
        // opens without a drive choice.
        GoogleSignInStub.answer = GoogleSignInStub.Answer.Account("ken@example.com")
        launch()
        tap("Googleでログイン")
        await("資料")
        await("はじめに.txt")
    }

    @Test fun refusedOrCancelledSignInsLeaveTheScreen() {
        // The server has no user for this e-mail, so the sign-in is refused and the registration
        // message shows.
        GoogleSignInStub.answer = GoogleSignInStub.Answer.Account("stranger@example.com")
        launch()
        tap("Googleでログイン")
        await("利用登録を確認できません。管理者にメールアドレスの登録状況をご確認ください。")
        GoogleSignInStub.answer = GoogleSignInStub.Answer.NoAccount
        tap("Googleでログイン")
        await("利用できるGoogleアカウントが見つかりませんでした。端末のアカウント設定を確認してください。")
        GoogleSignInStub.answer = GoogleSignInStub.Answer.Cancel
        tap("Googleでログイン")
        compose.onNodeWithText("Googleでログイン").assertIsDisplayed()
        // None of the three refused or cancelled attempts may leave a session on the server.
        assertTrue(server.sessions.isEmpty())
    }

    @Test fun resumesTheSavedLoginOnTheNextStart() {
        launch().also { signIn() }.close()
        launch()
        await("チームドライブ")
    }

    @Test fun offersToResumeAfterAFailedRestoreAndAsksForGoogleWhenRevoked() {
        launch().also { signIn() }.close()
        // Only the next /v1/me call fails, so restoring fails and resuming is offered; with the
        // sessions then cleared, the resume is refused and Google sign-in is asked for.
        server.outage("/v1/me")
        launch()
        await("ログインを再開")
        server.sessions.clear()
        tap("ログインを再開")
        await("ログインを確認できませんでした。Googleでログインしてください。")
        assertFalse(shown("ログインを再開"))
    }

    @Test fun logoutRevokesTheTokenAtTheServer() {
        launch()
        tap("Googleでログイン")
        await("チームドライブ")
        val token = server.sessions.keys.single()
        menuItem("ログアウト")
        await("Googleでログイン")
        // The revocation may reach the server after the screen has changed, so the test waits up
        // to 10 seconds for it.
        compose.waitUntil(10_000) { token in server.revoked }
    }
}
