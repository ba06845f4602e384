/*
 * Playback snapshot; the defaults mean not ready, at position 0.
 */
package jp.pelveno.caramel

internal data class AndroidPlayback(
    val ready: Boolean = false,
    val playing: Boolean = false,
    val position: Int = 0,
    val duration: Int = 0,
    val error: String? = null,
)
