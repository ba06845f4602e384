package jp.pelveno.caramel

import android.app.Activity
import android.app.Application
import android.content.Intent
import java.io.File
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import jp.pelveno.caramel.stubs.AndroidKeyStoreStub
import jp.pelveno.caramel.stubs.CaramelStubServer
import jp.pelveno.caramel.stubs.GoogleSignInStub
import jp.pelveno.caramel.stubs.StubMediaPlayer
import jp.pelveno.caramel.stubs.StubServers
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Runs MainActivity under Robolectric against the stub server and the Google sign-in stand-in,
 * drawing and decoding images for real as the device does.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val server: CaramelStubServer = StubServers.caramel
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun stubs() {
        // Robolectric keeps the app's files between tests; each test starts as a new install.
        listOf(app.noBackupFilesDir, app.filesDir, app.cacheDir).forEach { it.listFiles()?.forEach(File::deleteRecursively) }
        server.reset()
        StubServers.updates.clear()
        GoogleSignInStub.answer = GoogleSignInStub.Answer.Account("hana@example.com")
        AndroidKeyStoreStub.install()
        StubMediaPlayer.install()
        // A device has one Application per process. Robolectric makes a new one for each test, while
        // the view-model library keeps the first in a static factory, so the app's view model would
        // live in an earlier test's Application (its files and settings) without this.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The device would start WorkManager through the manifest's startup provider.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    fun launchedCount() = launched.size

    @After fun close() = launched.forEach(ActivityScenario<MainActivity>::close)

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).onActivity(GoogleSignInStub::install).also {
            launched += it
            settle()
        }

    /** Waits until no progress indicator shows, so that the screen takes taps again. */
    fun settle(timeout: Long = 10_000) = compose.waitUntil(timeout) {
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
    }

    /** Whether a text, or a control's spoken label, shows. */
    fun shown(text: String) =
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Waits until the text shows, while the looper and the stub server's replies run. */
    fun await(text: String, timeout: Long = 10_000) {
        try {
            compose.waitUntil(timeout) { shown(text) }
        } catch (timeout: Throwable) {
            val screen = compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.joinToString("\n") {
                compose.onAllNodes(isRoot())[it].printToString()
            }
            throw AssertionError("「$text」が表示されません:\n$screen", timeout)
        }
    }

    /** Taps the text once the screen is idle, and waits until the work it started is done. */
    fun tap(text: String) = settle().let { compose.onNodeWithText(text).reveal().performClick() }.also { settle() }

    /** Scrolls the node into view where it sits in a scrolling column, as a user would before tapping. */
    private fun SemanticsNodeInteraction.reveal() = apply { runCatching { performScrollTo() } }

    /** Taps the control with the spoken label, as tap does. */
    fun tapLabel(label: String) = settle().let { compose.onNodeWithContentDescription(label).reveal().performClick() }.also { settle() }

    /** Scrolls the file list until the text is composed. */
    fun scrollTo(text: String) = compose.onNodeWithTag("files").performScrollToNode(hasText(text, substring = true))

    fun tapTag(tag: String) = settle().let { compose.onNodeWithTag(tag).reveal().performClick() }.also { settle() }

    /** Opens the account menu and picks the item. */
    fun menuItem(label: String) {
        tap("アカウント")
        tap(label)
    }

    /** Opens the entry's ⋮ menu and picks the item. */
    fun menu(entry: String, item: String) {
        tapTag("menu-$entry")
        tap(item)
    }

    /** Answers the picker the app started last, as the system would. */
    fun pickerResult(data: Intent) {
        launched.last().onActivity {
            val shadow = shadowOf(it)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        }
        settle()
    }

    /** Signs in as hana and opens the team drive at its root. */
    fun openDrive(): ActivityScenario<MainActivity> = launch().also {
        signIn()
        tap("チームドライブ")
        await("資料")
    }

    /** Opens a folder of the listing and waits for one of its entries. */
    fun open(folder: String, shows: String) {
        tap(folder)
        await(shows)
    }

    /** Signs in as the account, through the Google stand-in, and waits for the drives. */
    fun signIn(email: String = "hana@example.com", shows: String = "チームドライブ") {
        GoogleSignInStub.answer = GoogleSignInStub.Answer.Account(email)
        tap("Googleでログイン")
        await(shows)
    }
}
