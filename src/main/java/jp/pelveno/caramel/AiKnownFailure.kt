/*
 * Declares a code string that identifies a known failure.
 */
package jp.pelveno.caramel

/** 既知の失敗を識別するコードを持つ。 */
interface AiKnownFailure {
    val code: String
}
