package jp.pelveno.caramel

/** 対象 Drive のコンテキストと、その名前・アクセスモード。 */
data class DriveScope(
    val context: AccessContext,
    val name: String,
    val accessMode: String,
)
