/*
 * Uploads an image in pieces through caller callbacks. begin gives a token and chunk size, each
 * chunk call returns the token for the next, and commit finalizes with the last one. check runs
 * between steps so the caller can stop the upload.
 */
package jp.pelveno.caramel

/** 画像をチャンクに分けて送信し、最後にcommitする. */
fun uploadAiPng(
    image: AiImage,
    check: () -> Unit,
    progress: (String) -> Unit,
    begin: () -> Pair<String, Int>,
    chunk: (token: String, number: Int, content: ByteArray) -> String,
    commit: (token: String) -> Unit,
) {
    // PNG data goes through checkedAiPng, while other types are checked only for size.
    if (image.mime == "image/png") {
        checkedAiPng(image.png)
    } else {
        require(image.png.size in 0..16 * 1024 * 1024)
    }
    check()
    // The chunk size must be 1 byte to 5 MiB. An empty image skips the loop and commits the
    // initial token.
    val (initialToken, chunkSize) = begin()
    require(chunkSize in 1..5 * 1024 * 1024)
    var token = initialToken
    var offset = 0
    var number = 1
    while (offset < image.png.size) {
        check()
        val end = minOf(offset + chunkSize, image.png.size)
        // Numbers start at 1, and each call's token replaces the previous one.
        token = chunk(token, number, image.png.copyOfRange(offset, end))
        offset = end
        number += 1
        // Long math avoids overflow. A 10 MiB image in 4 MiB chunks reports 40%, 80% and 100%.
        progress("ファイルを保存しています（${end * 100L / image.png.size}%）")
    }
    check()
    progress("保存結果を確認しています")
    // commit中の例外は、保存の成否が不明な状態として報告する.
    try {
        commit(token)
    } catch (error: Exception) {
        // The original exception is not attached. Callers see only outcome_unknown.
        throw IllegalStateException("outcome_unknown")
    }
    check()
}
