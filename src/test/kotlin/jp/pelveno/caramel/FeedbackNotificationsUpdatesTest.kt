/*
 * Tests three account-menu features against the server of the test base: feedback with an image
 * and a delivery check, drive notifications from being turned on to being revoked, and the update
 * check with its download checks. The notification test drives the periodic work through
 * WorkManager's test driver, and the update test publishes releases into the shared updates feed,
 * which the base class clears before each test. team and updates are read from the same server and
 * feed objects that the app talks to.
 */
package jp.pelveno.caramel

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import jp.pelveno.caramel.stubs.StubContent
import jp.pelveno.caramel.stubs.StubDocuments
import jp.pelveno.caramel.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FeedbackNotificationsUpdatesTest : AppTest() {
    /**
     * The getter looks the drive up on each use, so it always reads the server's current drive
     * map.
     */
    private val team get() = server.drives.getValue("scope-team")
    private val updates = StubServers.updates

    @Test fun sendsFeedbackWithAnImageAndChecksItsDelivery() {
        openDrive()
        menuItem("ご意見・お問い合わせ")
        // Send stays disabled until a category and content are given.
        compose.onNodeWithTag("feedback-send").assertIsNotEnabled()
        tapTag("feedback-category-bug")
        compose.onNodeWithTag("feedback-content").performTextReplacement("プレビューが開きません。")
        StubDocuments.install(app.cacheDir)
        tapTag("feedback-add-image")
        // A 600 KiB image is over the 500KB limit and is refused; the next pick adds a small PNG.
        pickerResult(Intent().setData(StubDocuments.put("大きい.png", ByteArray(600 * 1024))))
        await("画像は500KB以内にしてください。")
        tapTag("feedback-add-image")
        pickerResult(Intent().setData(StubDocuments.put("画面.png", StubContent.png(32, 32, 200, 80, 40))))
        await("画面.png")
        // With the feedback endpoint failing, the app keeps the content and can't tell whether it
        // was delivered. The check then finds no record, and the retry stores one, which single()
        // confirms is the only one.
        server.outage("/v1/feedback")
        tapTag("feedback-send")
        await("送信結果を確認できません。内容を残しています。送信状況を確認してください。")
        tapTag("feedback-check")
        await("送信の記録が見つかりません。同じ内容で再試行できます。")
        tap("同じ内容で再試行")
        await("ご意見をありがとうございます。システム管理者へ送信しました。")
        val sent = server.admin.feedback.values.single()
        // The category goes out under its key "bug", together with the content and the image's
        // file name.
        assertEquals(listOf("bug", "プレビューが開きません。", "画面.png"), listOf(sent.getString("category"), sent.getString("content"), sent.getJSONObject("image").getString("name")))
        tapTag("feedback-close")
        assertFalse(shown("ご意見・お問い合わせ"))
    }

    @Test fun drivesNotificationsFromEnableToRevoke() {
        val scenario = openDrive()
        menuItem("Caramelの通知")
        // Refused at the system's prompt, then allowed in the device's settings.
        tapTag("notifications-enabled")
        // The first attempt is denied at the prompt, which shows the not-permitted message; after
        // the grant, tapping again and saving registers this device.
        refusePermission(scenario)
        await("通知が許可されていません。")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        tapTag("notifications-enabled")
        tap("保存")
        await("通知設定を保存しました。")
        // Saving registers exactly one device on the server.
        assertEquals(1, server.notifications.devices.size)
        val prefs = app.getSharedPreferences("drive-notifications", 0)
        // The first run only takes each drive's cursor.
        runNotificationWork { prefs.getString("cursors", "{}")!!.count { it == ':' } == 2 }
        // Another client adds a file; the next run posts it.
        team.add(team.root, "報告書.txt", "file").also { team.event("created", it.name) }
        // Adds a file and its "created" event on the server directly, then runs the work again
        // until the notification manager holds a post.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        runNotificationWork { posted.allNotifications.isNotEmpty() }
        val notification = posted.allNotifications.single()
        // The title joins the app name and the event kind, and the tap target is MainActivity.
        assertEquals("Caramel · 作成", shadowOf(notification).contentTitle)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // Turning the switch off and saving must remove the device from the server and leave every
        // run of the unique work finished.
        tapTag("notifications-enabled")
        tap("保存")
        settle()
        compose.waitUntil(10_000) { server.notifications.devices.isEmpty() }
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(DriveNotifications.WORK).get().all { it.state.isFinished })
    }

    @Test fun checksForUpdatesAndKeepsTheAppsChecks() {
        // Publishes version code 30 as 0.1.29 with bytes that aren't an APK; starting the update
        // fails, and no file is left in the updates cache.
        updates.publish(30, "0.1.29", "not this app".toByteArray(), sha256 = "0".repeat(64))
        openDrive()
        // The silent check at start finds the release.
        await("Caramel 0.1.29 の更新")
        // The shadow reports that the app may request package installs before 更新する is tapped.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        tap("更新する")
        await("更新を開始できませんでした。")
        assertFalse(File(app.cacheDir, "updates/Caramel-0.1.29.apk").exists())
        tap("あとで")
        // Length and SHA-256 now match, so the file is kept; the package check still refuses it.
        updates.publish(30, "0.1.29", "not this app".toByteArray())
        menuItem("アプリの更新を確認")
        await("Caramel 0.1.29 の更新")
        tap("更新する")
        await("更新を開始できませんでした。")
        assertTrue(File(app.cacheDir, "updates/Caramel-0.1.29.apk").exists())
        tap("あとで")
        updates.clear()
        // After clear, only version code 29 is published, and the check reports 0.1.28 as the
        // latest.
        updates.publish(29, "0.1.28", "the same version".toByteArray())
        menuItem("アプリの更新を確認")
        await("Caramel 0.1.28 は最新版です。")
    }

    /**
     * Replays the last permission request with PERMISSION_DENIED, as the system would after the
     * user refuses.
     */
    private fun refusePermission(scenario: androidx.test.core.app.ActivityScenario<MainActivity>) {
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        settle()
    }

    /** Lets the scheduled periodic work run, as its period and network would, until it has done what the test waits for. */
    private fun runNotificationWork(done: () -> Boolean) {
        // single() expects exactly one run under the unique work name, the one scheduled when the
        // settings were saved.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(DriveNotifications.WORK).get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Marks the constraints and the period delay as met so that the periodic work runs at
        // once; waitUntil then polls done for up to ten seconds.
        driver.setAllConstraintsMet(work.id)
        driver.setPeriodDelayMet(work.id)
        compose.waitUntil(10_000, done)
    }

}
