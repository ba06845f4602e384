/*
 * Stands in for the device's media decoder. Robolectric's MediaPlayer plays no real media: it only
 * knows the sources it is told of. This tells it that an in-memory source (MediaDataSource, as the
 * preview plays from) is playable, with the length of the seeded sound, so the player reaches its
 * prepared state and the preview's controls run.
 */
package jp.pelveno.caramel.stubs

import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

object StubMediaPlayer {
    fun install(durationMilliseconds: Int = 500) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("MediaDataSource"), ShadowMediaPlayer.MediaInfo(durationMilliseconds, 0))
}
