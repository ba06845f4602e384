/*
 * Exercises the file browser of the team drive end to end: choosing a drive, folders, breadcrumbs,
 * paging, selection, create and rename, move and copy, delete, chunked upload, save to device,
 * previews and share links. Every test starts from openDrive and then checks both the screen and
 * the server's drive nodes, children and trash, so each action is seen to reach the server.
 * shownDocument finds the preview's WebView across all window roots and reads the HTML it was
 * given. typeName fills the field tagged name-field that is used by the create and rename dialogs.
 */
package jp.pelveno.caramel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import jp.pelveno.caramel.stubs.StubDocuments
import jp.pelveno.caramel.stubs.StubShare
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class FilesTest : AppTest() {
    private val team get() = server.drives.getValue("scope-team")

    @Test fun choosesADriveAndLeavesIt() {
        openDrive()
        // Going back from the root returns to the drive chooser, and another drive then lists its
        // own folders.
        tap("‹ 戻る")
        await("使うドライブを選んでください。")
        tap("アーカイブ")
        await("2023")
    }

    @Test fun browsesFoldersBreadcrumbsAndMore() {
        openDrive()
        open("プロジェクト", "2024")
        open("2024", "プロジェクト")
        // The breadcrumb text starts with a space and ›, and onNodeWithText matches the whole
        // text, so it must match exactly.
        tap(" › プロジェクト")
        await("2024")
        tap("‹ 戻る")
        await("はじめに.txt")
        open("たくさん", "記録01.txt")
        // The folder lists its entries in pages: 記録25 stays out until 続きを表示 loads more, and
        // scrollTo brings the button into the lazy list before the tap.
        assertFalse(shown("記録25.txt"))
        scrollTo("続きを表示")
        tap("続きを表示")
        scrollTo("記録25.txt")
        // The file is added on the server only, so it appears only after 再読込み.
        team.add(team.folder(listOf("たくさん")), "あたらしい.txt", "file")
        tap("再読込み")
        settle()
        scrollTo("あたらしい.txt")
    }

    @Test fun selectsOneAllAndNone() {
        openDrive()
        open("資料", "メモ.md")
        tap("メモ.md")
        await("✓ メモ.md")
        await("1件を選択中")
        // Select-all takes only the entries shown, which here are 8.
        tap("表示中を全選択")
        await("8件を選択中")
        tap("解除")
        assertFalse(shown("件を選択中"))
    }

    @Test fun createsAndRenamesWithTheNameChecks() {
        openDrive()
        tap("＋ 追加")
        tap("フォルダーを作成")
        // A name with a slash disables 確定; a name already in the folder passes that check but is
        // refused after confirming.
        typeName("a/b")
        compose.onNodeWithText("確定").assertIsNotEnabled()
        typeName("資料")
        tap("確定")
        await("同じ名前の項目があります。別の名前を指定してください。")
        tap("＋ 追加")
        tap("フォルダーを作成")
        typeName("会議")
        tap("確定")
        await("「会議」を作成しました。")
        assertTrue(team.nodes.values.any { it.name == "会議" && it.kind == "folder" })
        menu("はじめに.txt", "名前を変更")
        typeName("ようこそ.txt")
        tap("確定")
        await("「ようこそ.txt」に変更しました。")
        assertTrue(team.nodes.values.any { it.name == "ようこそ.txt" })
    }

    @Test fun movesAndCopiesThroughThePicker() {
        openDrive()
        open("資料", "メモ.md")
        tap("メモ.md")
        tap("予算.csv")
        tap("移動")
        await("移動先を選んでください")
        tap("プロジェクト")
        await("2024")
        // The picker's own move button is the last of the nodes reading 移動, after the toolbar's.
        compose.onAllNodesWithText("移動").onLast().performClick()
        await("2件を移動しました。")
        val project = team.folder(listOf("プロジェクト"))
        assertEquals(setOf("2024", "メモ.md", "予算.csv"), team.children(project).map { it.name }.toSet())
        // A copy into the same folder under the same name is refused until the name changes.
        menu("写真.png", "コピー")
        tap("資料")
        await("議事録.txt")
        compose.onAllNodesWithText("コピー").onLast().performClick()
        settle()
        assertTrue(shown("コピー先を選んでください"))
        // The last text field on screen is the picker's name field.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("写真2.png")
        compose.onAllNodesWithText("コピー").onLast().performClick()
        await("「写真.png」をコピーしました。")
        assertEquals(2, team.nodes.values.count { it.name.startsWith("写真") })
    }

    @Test fun deletesAFolderAndTheSelection() {
        openDrive()
        menu("たくさん", "削除")
        await("「たくさん」をゴミ箱へ移します。")
        tap("削除する")
        await("「たくさん」を削除しました。")
        // Deleting the folder removes its children too, and the trash then holds the folder as one
        // entry beside the two files.
        assertFalse(team.nodes.values.any { it.name == "記録01.txt" })
        open("資料", "メモ.md")
        tap("メモ.md")
        tap("予算.csv")
        tap("削除")
        await("2件をゴミ箱へ移します。")
        tap("削除する")
        await("2件を削除しました。")
        assertEquals(listOf("たくさん", "メモ.md", "予算.csv"), team.trash.map { it.node.name }.sorted())
    }

    @Test fun uploadsSeveralFilesInChunks() {
        openDrive()
        StubDocuments.install(app.cacheDir)
        // Bytes cycle with period 251, which doesn't divide any power of two, so a chunk stored
        // out of order or repeated gives different bytes and fails assertArrayEquals.
        val big = ByteArray(6 * 1024 * 1024) { (it % 251).toByte() }
        val picked = listOf(StubDocuments.put("小.txt", "ちいさい".toByteArray()), StubDocuments.put("大.bin", big))
        tap("＋ 追加")
        tap("ファイルをアップロード")
        pickerResult(Intent().apply { clipData = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) } })
        await("2件をアップロードしました。")
        assertArrayEquals(big, team.nodes.values.single { it.name == "大.bin" }.bytes)
        assertEquals("ちいさい", String(team.nodes.values.single { it.name == "小.txt" }.bytes))
    }

    @Test fun savesToTheDeviceAndRemovesAFailedDocument() {
        openDrive()
        StubDocuments.install(app.cacheDir)
        menu("はじめに.txt", "端末に保存")
        // The picker returns an empty document, which the app fills with the file's content.
        pickerResult(Intent().setData(StubDocuments.put("はじめに.txt", ByteArray(0))))
        await("「はじめに.txt」を端末に保存しました。")
        assertArrayEquals(team.nodes.values.single { it.name == "はじめに.txt" }.bytes, StubDocuments.read("はじめに.txt"))
        // With the content endpoint failing, the save fails and the created document is removed,
        // so reading it gives null.
        server.outage("/v1/files/content")
        menu("はじめに.txt", "端末に保存")
        pickerResult(Intent().setData(StubDocuments.put("コピー.txt", ByteArray(0))))
        settle()
        assertNull(StubDocuments.read("コピー.txt"))
    }

    @Test fun previewsEachKind() {
        openDrive()
        open("資料", "メモ.md")
        scrollTo("議事録.txt")
        tapTag("preview-議事録.txt")
        await("第1回 定例会議")
        tap("閉じる")
        tapTag("preview-写真.png")
        compose.onNodeWithContentDescription("ファイルのプレビュー").assertExists()
        tap("閉じる")
        tapTag("preview-案内.pdf")
        compose.onNodeWithContentDescription("ファイルのプレビュー").assertExists()
        tap("閉じる")
        scrollTo("紹介.html")
        tapTag("preview-紹介.html")
        settle()
        // The HTML preview keeps the body text and carries a Content-Security-Policy, while script
        // tags and onclick handlers are removed.
        val html = shownDocument()
        assertTrue(html.contains("本文です。") && html.contains("Content-Security-Policy"))
        assertFalse(html.contains("<script") || html.contains("onclick"))
        tap("閉じる")
        scrollTo("音声.wav")
        tapTag("preview-音声.wav")
        // Playing the WAV turns the button into pause.
        tap("再生")
        await("一時停止")
    }

    @Test fun copiesAShareLinkOrSaysThereIsNone() {
        openDrive()
        val file = team.nodes.values.single { it.name == "はじめに.txt" }
        team.share(file, StubShare.LINK, "", 1, "社外向け")
        menu("はじめに.txt", "共有リンクをコピー")
        // The share's label picks that link in the chooser, and its URL must be what lands on the
        // clipboard.
        tap("社外向け")
        await("共有リンクをコピーしました。")
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertEquals(file.shares.single().url, clip)
        menu("資料", "共有リンクをコピー")
        // The folder has no share, so the app says that no link exists.
        await("この項目には既存の共有リンクがありません。")
    }

    /** The document the preview's WebView was given. */
    private fun shownDocument(): String {
        // Depth-first search returning the first WebView below the view.
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // WindowManagerGlobal lists the root views of every window, including dialogs, and its
        // getWindowViews is called through reflection.
        val roots = ReflectionHelpers.callInstanceMethod<List<View>>(WindowManagerGlobal.getInstance(), "getWindowViews")
        // The WebView's shadow records the data of the last loadDataWithBaseURL call;
        // firstNotNullOf fails if no window holds a WebView.
        return shadowOf(roots.firstNotNullOf(::find)).lastLoadDataWithBaseURL.data
    }

    private fun typeName(name: String) = compose.onNodeWithTag("name-field").performTextReplacement(name)
}
