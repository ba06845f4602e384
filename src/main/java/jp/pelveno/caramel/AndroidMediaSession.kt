/*
 * Plays a preview streamed from a PreviewMediaReader through a MediaPlayer, which exists only
 * while the session is in the foreground and, for video, has a surface attached. attach and resume
 * may start preparation; detach, suspend and close tear the player down. toggle, seek and tick act
 * only after preparation has finished. Each change is reported to onState as an AndroidPlayback
 * snapshot. The position is saved on release and restored after the next prepare, so a suspend and
 * resume continues from the same point.
 */
package jp.pelveno.caramel

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.SurfaceHolder

import jp.pelveno.caramel.preview.PreviewMediaReader

internal class AndroidMediaSession(
    private val reader: PreviewMediaReader,
    private val video: Boolean,
    private val onVideoSize: (Int, Int) -> Unit,
    private val onState: (AndroidPlayback) -> Unit,
) : AutoCloseable {
    /**
     * Non-null from prepare until release; listeners compare against it by identity to ignore
     * callbacks from a player already replaced.
     */
    private var player: MediaPlayer? = null
    private var source: PreviewMediaDataSource? = null
    private var holder: SurfaceHolder? = null
    /**
     * Set by resume and cleared by suspend and close; prepare does nothing while it is false.
     */
    private var foreground = false
    /**
     * True only after the current player's prepared callback, which guards toggle, seek, tick and
     * the full snapshot in publish.
     */
    private var prepared = false
    /**
     * Milliseconds saved from the last prepared player; for example, a suspend at 42000 leads to
     * seekTo(42000) after the next prepare, while 0 means no seek.
     */
    private var position = 0
    private var error: String? = null

    fun attach(surface: SurfaceHolder) {
        holder = surface
        // An existing player moves to the new surface; otherwise prepare may now create one, since
        // video waits for a holder.
        player?.setDisplay(surface)
        prepare()
    }

    fun detach() {
        holder = null
        // The player is released with its surface, so a later attach prepares a fresh one from the
        // saved position.
        release()
        publish()
    }

    fun resume() {
        foreground = true
        prepare()
    }

    fun suspend() {
        foreground = false
        release()
        publish()
    }

    fun toggle() {
        if (!prepared) return
        val value = player ?: return
        if (value.isPlaying) value.pause() else value.start()
        publish()
    }

    fun seek(value: Int) {
        if (!prepared) return
        val current = player ?: return
        // Clamped to the media length; for example, seek(-5) gives 0 and seek(90000) on a 60000 ms
        // clip gives 60000.
        current.seekTo(value.coerceIn(0, current.duration))
        publish()
    }

    fun tick() { if (prepared) publish() }

    private fun prepare() {
        // Also stops a second player from being created while one already exists.
        if (!foreground || player != null || (video && holder == null)) return
        error = null
        try {
            val dataSource = PreviewMediaDataSource(reader)
            source = dataSource
            val next = MediaPlayer()
            // Assigned before the listeners are set, so their identity checks match this player.
            player = next
            next.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(if (video) AudioAttributes.CONTENT_TYPE_MOVIE else AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            next.setOnPreparedListener { mediaPlayer ->
                if (player !== mediaPlayer) return@setOnPreparedListener
                prepared = true
                if (position > 0) mediaPlayer.seekTo(position)
                publish()
            }
            next.setOnCompletionListener { mediaPlayer -> if (player === mediaPlayer) publish() }
            next.setOnVideoSizeChangedListener { mediaPlayer, width, height ->
                if (player === mediaPlayer) onVideoSize(width, height)
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            next.setOnErrorListener { mediaPlayer, _, _ ->
                if (player === mediaPlayer) {
                    error = "この形式・コーデックを再生できません。端末に保存して開けます。"
                    release()
                    publish()
                }
                true
            }
            next.setDataSource(dataSource)
            if (video) next.setDisplay(holder)
            next.prepareAsync()
            // Publishes the not-ready state with the cleared error before preparation finishes.
            publish()
        } catch (e: Exception) {
            // Any setup failure releases the partly built player and source, so the next resume
            // can retry from scratch.
            error = "プレビューを取得・再生できません。端末に保存して開けます。"
            release()
            publish()
        }
    }

    private fun release() {
        if (prepared) {
            // Saved only when prepared; if the call throws or the player is null, the old position
            // is kept.
            position = runCatching { player?.currentPosition ?: position }.getOrElse { position }
        }
        prepared = false
        source?.close()
        source = null
        player?.release()
        player = null
    }

    private fun publish() = onState(
        if (!prepared || player == null) {
            AndroidPlayback(position = position, error = error)
        } else {
            val current = player!!
            AndroidPlayback(true, current.isPlaying, current.currentPosition, current.duration, error)
        },
    )

    /**
     * Unlike suspend, close does not publish a final state.
     */
    override fun close() {
        foreground = false
        release()
    }
}
