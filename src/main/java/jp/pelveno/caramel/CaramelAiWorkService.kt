/*
 * Keeps an accepted AI request alive as a foreground service for as long as its owner reports a
 * latest request. The caller sets the companion `owner` before starting the service; each start
 * reads it, records the request id, shows a low-importance ongoing notification and goes
 * foreground. A non-counted partial wake lock is leased for 45 minutes and refreshed every 15
 * minutes by `renew` until no request remains. Failing to go foreground, a timeout and destruction
 * all report interruption back to the owner.
 */
package jp.pelveno.caramel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import java.lang.ref.WeakReference

/** Runs an accepted AI request only while a visible system notification owns it. */
class CaramelAiWorkService : Service() {
  /**
   * Owner captured at start and shared by `renew`, `onTimeout` and `onDestroy`.
   */
  private var work: AndroidAiWork? = null
  /**
   * Ids of every request that started while this instance lived; repeats collapse, and the set is
   * cleared on destroy.
   */
  private val serviced = mutableSetOf<String>()
  private var wake: PowerManager.WakeLock? = null
  private val handler = Handler(Looper.getMainLooper())
  private val renew = object : Runnable {
    override fun run() {
      // The chain reposts itself only while a latest request exists; once none remains it stops,
      // and the last lease lapses by itself.
      if (work?.latest() != null) {
        wake?.acquire(LEASE_MS)
        handler.postDelayed(this, RENEW_MS)
      }
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Read once into a local because the weak reference may clear between reads.
    val owner = owner
    val next = owner?.latest()
    // With no owner or no pending request there is nothing to hold in the foreground, so the
    // service stops at once.
    if (owner == null || next == null) {
      stopSelf(); return START_NOT_STICKY
    }
    work = owner
    serviced += next.id
    try {
      getSystemService(NotificationManager::class.java).createNotificationChannel(
        NotificationChannel("ai-running", "AIの処理中", NotificationManager.IMPORTANCE_LOW))
      val notification = Notification.Builder(this, "ai-running")
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle("AIが処理しています")
        .setContentText("別のアプリを使っている間も依頼を続けます。")
        .setContentIntent(owner.openIntent(next)).setOngoing(true).setOnlyAlertOnce(true)
        .setVisibility(Notification.VISIBILITY_PRIVATE).apply {
          if (Build.VERSION.SDK_INT >= 31) setForegroundServiceBehavior(
            Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }.build()
      // From API 29 the foreground type is declared explicitly as data sync.
      if (Build.VERSION.SDK_INT >= 29) {
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
      } else startForeground(NOTIFICATION_ID, notification)
      // Keep the CPU awake while the request runs; the lease is renewed while work remains.
      val wake = wake ?: getSystemService(PowerManager::class.java)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Caramel:AiWork")
        .apply { setReferenceCounted(false); this@CaramelAiWorkService.wake = this }
      wake.acquire(LEASE_MS)
      // Removing first keeps a second start from running two renewal chains.
      handler.removeCallbacks(renew)
      // Renewing at 15 minutes against a 45-minute lease refreshes it with 30 minutes to spare.
      handler.postDelayed(renew, RENEW_MS)
    } catch (_: Exception) {
      // If the service cannot go foreground, the current request is reported as interrupted.
      owner.interrupted(); stopSelf(); return START_NOT_STICKY
    }
    return START_NOT_STICKY
  }

  /** Called when the foreground service runs past its time limit. */
  override fun onTimeout(startId: Int, fgsType: Int) {
    // Reports only the current request, not the whole `serviced` set.
    work?.interrupted()
    stopSelf()
  }

  override fun onDestroy() {
    handler.removeCallbacks(renew)
    // The held check is needed because the lease may already have expired.
    wake?.takeIf { it.isHeld }?.release(); wake = null
    stopForeground(STOP_FOREGROUND_REMOVE)
    // Every request started while this service ran is reported, not just the current one.
    work?.interrupted(serviced)
    serviced.clear(); work = null
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null
  companion object {
    private const val NOTIFICATION_ID = 24831
    private const val RENEW_MS = 15 * 60_000L
    private const val LEASE_MS = 45 * 60_000L
    /**
     * Weak, so the companion never keeps the owner alive.
     */
    private var reference = WeakReference<AndroidAiWork?>(null)
    internal var owner: AndroidAiWork?
      get() = reference.get(); set(value) { reference = WeakReference(value) }
  }
}
