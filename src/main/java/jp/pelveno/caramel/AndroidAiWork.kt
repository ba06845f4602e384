/*
 * Tracks AI work requests by id while they run, keeps a foreground service running whenever at
 * least one is active, and posts a result notification when one ends. accept drives everything: a
 * "started" event registers the id and starts CaramelAiWorkService, and any later phase for that
 * id retires it, stops the service once nothing is active and may notify. interrupted and close
 * empty the active map from outside, the first also running the interrupt callback. All public
 * state changes are @Synchronized on the instance, so the three collections change together.
 */
package jp.pelveno.caramel

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

class AndroidAiWork(
    private val context: Context,
    private val interrupt: () -> Unit,
) {
    /**
     * Kept in insertion order, so latest() returns the most recently started request that is still
     * running.
     */
    private val active = LinkedHashMap<String, AiWorkEvent>()
    /**
     * Ids that have already ended, kept so that a late or repeated "started" for them is ignored;
     * trimmed to the 256 most recent.
     */
    private val finished = LinkedHashSet<String>()
    /**
     * Notification ids this object has posted, oldest first, so the oldest can be cancelled once
     * more than ten are held and all of them on close.
     */
    private val notices = LinkedHashSet<Int>()

    @Synchronized
    fun latest(): AiWorkEvent? = active.values.lastOrNull()

    /**
     * The request code comes from the event id, and FLAG_UPDATE_CURRENT replaces the extras of an
     * existing matching PendingIntent, so tapping opens MainActivity on this event's session and
     * request.
     */
    fun openIntent(event: AiWorkEvent): PendingIntent = PendingIntent.getActivity(
        context, event.id.hashCode(),
        Intent(context, MainActivity::class.java)
            .putExtra("ai_session", event.sessionId)
            .putExtra("ai_request", event.requestId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    @Synchronized
    fun accept(event: AiWorkEvent) {
        when {
            event.phase == "started" -> {
                // A duplicate start, or a start for an id that has already ended, changes nothing.
                if (event.id in finished || event.id in active) return
                active[event.id] = event
                CaramelAiWorkService.owner = this
                try {
                    ContextCompat.startForegroundService(
                        context, Intent(context, CaramelAiWorkService::class.java)
                    )
                } catch (e: Exception) {
                    // Undoing the registration lets a retry with the same id be accepted, and the
                    // error is rethrown with a message for the user.
                    active.remove(event.id)
                    throw IllegalStateException(
                        "端末の背景処理を開始できません。Caramelを前面に開いて再試行してください。",
                        e,
                    )
                }
            }
            // Any other phase only acts for an id that is currently active; unknown or already
            // ended ids fall through to the no-op branch.
            active.remove(event.id) != null -> {
                if (finished.add(event.id)) {
                    // LinkedHashSet keeps insertion order, so first() is the oldest id; adding a
                    // 257th drops the first.
                    while (finished.size > 256) finished.remove(finished.first())
                    if (active.isEmpty()) {
                        context.stopService(Intent(context, CaramelAiWorkService::class.java))
                    }
                    if (event.notify && event.phase != "cancelled") {
                        // "attention" always notifies; other phases notify only when event.visible
                        // is false.
                        val shouldNotify = event.phase == "attention" || !event.visible
                        if (shouldNotify
                            && (Build.VERSION.SDK_INT < 33
                                || ContextCompat.checkSelfPermission(
                                    context, Manifest.permission.POST_NOTIFICATIONS,
                                ) == PackageManager.PERMISSION_GRANTED)
                        ) {
                            val manager = context.getSystemService(NotificationManager::class.java)
                            // Registering a channel that already exists leaves it unchanged, so
                            // this can run on every notification.
                            manager.createNotificationChannel(
                                NotificationChannel(
                                    "ai-results", "AIの完了・質問", NotificationManager.IMPORTANCE_HIGH,
                                )
                            )
                            val title = when (event.phase) {
                                "completed" -> "AI処理が完了しました"
                                "paused", "attention" -> "AIから質問・確認があります"
                                else -> "AI処理の結果を確認してください"
                            }
                            val id = event.id.hashCode()
                            notices.add(id)
                            // With ten ids held, an eleventh cancels and forgets the oldest posted
                            // notification, leaving ten. Re-adding an id already held does not
                            // move it.
                            while (notices.size > 10) {
                                manager.cancel(notices.first())
                                notices.remove(notices.first())
                            }
                            manager.notify(
                                id,
                                Notification.Builder(context, "ai-results")
                                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                                    .setContentTitle(title)
                                    .setContentText("Caramelを開いて元の依頼を確認してください。")
                                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                                    .setContentIntent(openIntent(event))
                                    .setAutoCancel(true)
                                    .build(),
                            )
                        }
                    }
                }
            }
            else -> Unit
        }
    }

    @Synchronized
    fun interrupted(serviced: Set<String>? = null) {
        if (active.isEmpty()) return
        // With a serviced set, the interrupt applies only if at least one active id is in it; with
        // null it applies to any active work.
        if (serviced != null && active.keys.none(serviced::contains)) return
        active.clear()
        interrupt()
    }

    @Synchronized
    fun close() {
        // Unlike interrupted, the interrupt callback is not run here.
        active.clear()
        context.stopService(Intent(context, CaramelAiWorkService::class.java))
        val manager = context.getSystemService(NotificationManager::class.java)
        notices.forEach(manager::cancel)
        notices.clear()
    }
}
