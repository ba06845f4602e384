package jp.pelveno.caramel

/**
 * linkedMapOf keeps insertion order, so kinds iterate in the order listed.
 */
val notificationKinds = linkedMapOf(
    "created" to "作成",
    "changed" to "更新",
    "deleted" to "削除",
    "restored" to "復元",
    "shared" to "共有",
    "comments" to "コメント",
    "tags" to "タグ",
)
