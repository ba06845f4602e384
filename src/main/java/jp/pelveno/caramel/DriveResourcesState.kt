package jp.pelveno.caramel

/**
 * Drive 資源画面の状態。
 * 容量、ゴミ箱の一覧、選択、一括実行結果、要再読込を保持する。
 */
data class DriveResourcesState(
    val storage: StorageUsage? = null,
    val storageError: String? = null,
    val opened: Boolean = false,
    val busy: Boolean = false,
    val page: TrashPage? = null,
    val items: List<TrashEntry> = emptyList(),
    val error: String? = null,
    val notice: String? = null,
    val requiresReload: Boolean = false,
    val selected: Set<String> = emptySet(),
    val changing: Boolean = false,
    val results: List<TrashResult> = emptyList(),
    val batchAction: String? = null,
)
