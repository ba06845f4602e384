/*
 * The start command (mvn -B test -Pstart): runs MainActivity under Robolectric, the host program
 * here, against the stub server and the Google sign-in stand-in; prints the texts on the screen and
 * writes target/caramel-start.png. With -Dcaramel.signIn=true it then signs in as the stub's first
 * user and shows that screen too (target/caramel-start-signed-in.png).
 */
package jp.pelveno.caramel.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import jp.pelveno.caramel.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaramelStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val server = StubServers.caramel
        AndroidKeyStoreStub.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        println("Caramel stub server: ${server.origin}")
        ActivityScenario.launch(MainActivity::class.java).onActivity(GoogleSignInStub::install).use { scenario ->
            show(scenario, "caramel-start", "Googleでログイン")
            if (System.getProperty("caramel.signIn") == "true") {
                val user = server.users.values.first()
                GoogleSignInStub.answer = GoogleSignInStub.Answer.Account(user.email)
                compose.onNodeWithText("Googleでログイン").performClick()
                show(scenario, "caramel-start-signed-in", server.drives.getValue(user.drives.keys.first()).name)
            }
        }
    }

    private fun show(scenario: ActivityScenario<MainActivity>, name: String, waitFor: String) {
        compose.waitUntil(15_000) { compose.onAllNodesWithText(waitFor).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        println("--- $name: texts on the screen")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                node.children.forEach(::walk)
            }
            walk(root)
        }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            shadowOf(Looper.getMainLooper()).idle()
            val file = File("target/$name.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("--- $name: ${file.absolutePath}")
        }
    }
}
