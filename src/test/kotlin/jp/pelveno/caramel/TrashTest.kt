/*
 * Covers folder favorites, the storage line and the trash of the "scope-team" drive. Each test
 * works through the screens and checks the server's model: the favorites lists, the quota and the
 * trash items. Model changes made directly on the server set up the edge cases: a full favorites
 * list, an unlimited quota, a failing call, a conflicting restore and a delayed list call.
 */
package jp.pelveno.caramel

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TrashTest : AppTest() {
    private val team get() = server.drives.getValue("scope-team")
    private fun node(name: String) = team.nodes.values.single { it.name == name }
    /**
     * The names of the favorite folders kept under "acct-hana:scope-team", in server order; each
     * entry is an id with its path, whose last element is the folder's name.
     */
    private fun favorites() = server.favorites["acct-hana:scope-team"].orEmpty().map { it.second.last() }

    @Test fun favoritesAddOpenRemoveAndTheLimit() {
        openDrive()
        open("資料", "メモ.md")
        tapLabel("資料をお気に入りに追加")
        await("お気に入り（1）")
        tap("‹ 戻る")
        open("プロジェクト", "2024")
        open("2024", "プロジェクト")
        tapLabel("2024をお気に入りに追加")
        await("お気に入り（2）")
        assertEquals(listOf("資料", "2024"), favorites())
        tap("‹ 戻る")
        tap("‹ 戻る")
        tap("お気に入り（2） ▾")
        tap("プロジェクト / 2024")
        await("2024のお気に入りを解除")
        tapLabel("資料の登録を解除")
        await("お気に入り（1）")
        assertEquals(listOf("2024"), favorites())
        // The server keeps 50 at most.
        server.favorites.getValue("acct-hana:scope-team").addAll((1..49).map { index ->
            team.folder(listOf("多数", "f$index")).let { it.id to team.path(it) }
        })
        tap("‹ 戻る")
        tap("‹ 戻る")
        open("資料", "メモ.md")
        tapLabel("資料をお気に入りに追加")
        await("お気に入りは50件までです。")
    }

    @Test fun storageFollowsTheDrive() {
        openDrive()
        await("9.2 KB / 1.0 GB")
        tap("‹ 戻る")
        tap("アーカイブ")
        // 25 B matches the archive's one seeded file, "昨年の報告です。\n": eight three-byte UTF-8
        // characters plus a newline.
        await("25 B / 1.0 GB")
        tap("‹ 戻る")
        // An unlimited drive's reply has no total or free.
        server.drives.getValue("scope-archive").quota = null
        tap("アーカイブ")
        await("25 B / 上限なし・不明")
        tap("‹ 戻る")
        // Only the next storage call fails, which is the one made when the team drive opens.
        server.outage("/v1/files/storage")
        tap("チームドライブ")
        await("使用容量を取得できませんでした。")
    }

    @Test fun trashPagesRestoresAndDeletes() {
        // 105 new files plus the two deleted below make 107 trash items; the server pages them by
        // 100, so the count is 100/107 at first and 107/107 after the next page.
        repeat(105) { team.delete(team.add(team.root, "t$it.txt", "file")) }
        listOf("はじめに.txt", "たくさん").forEach { team.delete(node(it)) }
        openTrash()
        await("表示 100 / 107件")
        trashList().performScrollToNode(hasText("次の100件"))
        tap("次の100件")
        await("表示 107 / 107件")
        // A file of the same name came back meanwhile, so that restore conflicts.
        team.add(team.root, "はじめに.txt", "file")
        listOf("はじめに.txt", "たくさん").forEach { name ->
            val tag = "trash-select-" + team.trash.single { it.node.name == name }.id
            trashList().performScrollToNode(hasTestTag(tag))
            tapTag(tag)
        }
        tapTag("trash-restore-selected")
        tapTag("trash-confirm")
        await("完了 1 件・失敗 1 件・要確認 0 件・未処理 0 件")
        assertTrue(team.nodes.values.any { it.name == "記録01.txt" })
        tapTag("trash-select-all")
        // 107 items minus the one restored leaves 106 to select and delete.
        await("操作可能な全 106 件を選択しました。")
        tapTag("trash-delete-selected")
        tapTag("trash-confirm")
        await("完了 106 件・失敗 0 件・要確認 0 件・未処理 0 件")
        assertEquals(0, team.trash.size)
    }

    @Test fun trashBatchStopsAndResumes() {
        listOf("はじめに.txt", "メモ.md", "予算.csv").forEach { team.delete(node(it)) }
        openTrash()
        tapTag("trash-select-all")
        await("操作可能な全 3 件を選択しました。")
        tapTag("trash-delete-selected")
        // The held list call keeps the batch waiting, so the cancel lands before any item is
        // processed, and all 3 stay pending until the resume.
        val held = server.hold("/v1/files/trash/list")
        compose.onNodeWithTag("trash-confirm").performClick()
        compose.onNodeWithText("キャンセル").performClick()
        held.countDown()
        settle()
        await("完了 0 件・失敗 0 件・要確認 0 件・未処理 3 件")
        tapTag("trash-resume")
        await("完了 3 件・失敗 0 件・要確認 0 件・未処理 0 件")
        assertEquals(0, team.trash.size)
    }

    private fun trashList() = compose.onNodeWithTag("trash-list")

    private fun openTrash() {
        openDrive()
        menuItem("ゴミ箱")
        settle()
    }
}
