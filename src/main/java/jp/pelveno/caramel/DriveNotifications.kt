/*
 * Keeps Drive activity notifications in step with a remote notification API. Options, a generation
 * counter, per-scope cursors, a scope offset and a status message live in private shared
 * preferences, and the credential lives in NotificationVault. configure registers a credential
 * outside the lock and then saves it only if the generation is unchanged, after which it schedules
 * a 15-minute connected-network worker. disable bumps the generation, clears state and cancels
 * work and shown notifications. poll, run by that worker, pages activity per scope from the saved
 * cursors, posts notifications for the selected kinds, and rechecks the generation under the
 * companion lock after each network call.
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
import android.os.SystemClock
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Insertion order is kept; keys are the accepted event kinds, and values are the labels used in
 * channel names, titles and fallback text.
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

class DriveNotifications(
    private val context: Context,
    private val api: NotificationApi = NotificationApi()
) {
    private val prefs = context.getSharedPreferences("drive-notifications", Context.MODE_PRIVATE)
    private val vault = NotificationVault(context)

    // When no kinds are stored, every known kind is enabled; stored kinds missing from
    // notificationKinds are dropped by the intersect.
    fun options(): NotificationOptions {
        return NotificationOptions(
            enabled = prefs.getBoolean("enabled", false),
            kinds = prefs.getStringSet(
                "kinds",
                notificationKinds.keys
            )!!.intersect(notificationKinds.keys),
            showNames = prefs.getBoolean("names", false)
        )
    }

    fun message(): String? = prefs.getString("message", null)

    // Below Android 13 there is no runtime notification permission, so this is always true there.
    fun hasPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    suspend fun configure(
        options: NotificationOptions,
        googleToken: String,
        accountId: String
    ): Unit = withContext(Dispatchers.IO) {
        // Disabling returns the stored credential, and revoking it happens outside the lock as a
        // best-effort step whose failure is ignored.
        if (!options.enabled) {
            val existing = disable(options)
            existing?.let { runCatching { api.revoke(it.token) } }
            return@withContext
        }
        require(hasPermission())
        val (generation, existing) = synchronized(LOCK) {
            prefs.getLong("generation", 0) to vault.read()
        }
        // A stored credential is passed for reuse only if it belongs to the same account;
        // otherwise a fresh registration is made.
        val credential = existing?.takeIf { it.accountId == accountId }
        val replacement = api.register(googleToken, credential)
        require(replacement.accountId == accountId)
        // A change of generation while registering means another configure or disable won.
        val completed = synchronized(LOCK) {
            if (prefs.getLong("generation", 0) != generation) {
                return@synchronized false
            }
            vault.write(replacement)
            val saved = prefs.edit()
                .putBoolean("enabled", true)
                .putStringSet("kinds", options.kinds)
                .putBoolean("names", options.showNames)
                .putLong("generation", generation + 1)
                .remove("message")
            // Cursors reset only for a fresh credential, so the first poll records a baseline
            // instead of notifying about old activity.
            if (credential == null) saved.putString("cursors", "{}")
            check(saved.commit())
            true
        }
        if (!completed) {
            // A registration that lost the race is revoked so it does not stay active unused.
            runCatching { api.revoke(replacement.token) }
            return@withContext
        }
        // A credential for a different account is revoked only after the replacement has been
        // saved.
        if (existing != null && credential == null) runCatching { api.revoke(existing.token) }
        // UPDATE changes an existing periodic request in place instead of adding a second one
        // under the same name.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<DriveNotificationWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
        )
    }

    // Bumping the generation makes any configure or poll in flight discard its result; the old
    // credential is returned so callers can revoke it outside the lock.
    fun disable(options: NotificationOptions? = null): NotificationCredential? = synchronized(LOCK) {
        val existing = vault.read()
        val saved = prefs.edit()
            .putBoolean("enabled", false)
            .putLong("generation", prefs.getLong("generation", 0) + 1)
            .remove("cursors")
            .remove("message")
        if (options != null) {
            saved.putStringSet("kinds", options.kinds).putBoolean("names", options.showNames)
        }
        check(saved.commit())
        vault.clear()
        WorkManager.getInstance(context).cancelUniqueWork(WORK)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Only notifications on channels whose id starts with "drive-" are removed, which matches
        // the channels notify creates.
        for (item in manager.activeNotifications.filter {
            it.notification.channelId.startsWith("drive-")
        }) {
            manager.cancel(item.tag, item.id)
        }
        existing
    }

    suspend fun revoke(credential: NotificationCredential): Unit = withContext(Dispatchers.IO) {
        runCatching { api.revoke(credential.token) }
    }

    // The result is false only for an ApiFailure with a code other than the two auth codes below,
    // so the worker retries. Other exceptions propagate, and true means no retry is needed.
    suspend fun poll(): Boolean = withContext(Dispatchers.IO) {
        val (credential, generation) = synchronized(LOCK) {
            if (!options().enabled) return@withContext true
            vault.read() to prefs.getLong("generation", 0)
        }
        // expiresAt is compared in epoch seconds.
        if (credential == null || credential.expiresAt <= System.currentTimeMillis() / 1000) {
            synchronized(LOCK) {
                if (generation == prefs.getLong("generation", 0)) {
                    prefs.edit()
                        .putString("message", "通知を再開するにはGoogleでログインしてください。")
                        .commit()
                }
            }
            return@withContext true
        }
        try {
            // A scope for another account makes require throw, which ends the poll with an
            // exception.
            val scopes = api.scopes(credential.token).onEach {
                require(it.context.accountId == credential.accountId)
            }
            val keys = scopes.map { cursorKey(it.context) }.toSet()
            val cursors = JSONObject(prefs.getString("cursors", "{}")!!)
            // Cursors for scopes the server no longer returns are pruned, and the pruned set is
            // written with the next page save.
            for (old in cursors.keys().asSequence().toList().filter { it !in keys }) {
                cursors.remove(old)
            }
            // Each run spends at most six minutes, resuming at the scope after the last one handled.
            val started = SystemClock.elapsedRealtime()
            // floorMod keeps a saved offset in range after the scope count shrinks; for example, a
            // saved 5 with 3 scopes starts at 2.
            val offset = if (scopes.isEmpty()) 0 else scopes.size
                .let { Math.floorMod(prefs.getInt("scope-offset", 0), it) }
            for (step in scopes.indices) {
                val index = offset + step
                // With offset 2 and three scopes, the visiting order is 2, 0, 1.
                val scope = scopes[index % scopes.size]
                val key = cursorKey(scope.context)
                var cursor = when {
                    cursors.has(key) -> cursors.getLong(key)
                    else -> null
                }
                // At most three pages are fetched per scope each run, and the time limit is
                // checked before each page.
                for (page in 0 until 3) {
                    if (SystemClock.elapsedRealtime() - started > 6 * 60_000) break
                    val batch = api.activity(credential.token, scope.context, cursor)
                    synchronized(LOCK) {
                        // This is rechecked under the lock after the network call, so a disable or
                        // reconfigure during the fetch drops the batch.
                        if (!options().enabled || generation != prefs.getLong("generation", 0)) {
                            return@withContext true
                        }
                        // Events are posted only when an earlier cursor existed and the server did
                        // not reset it, so the first fetch for a scope only sets a baseline.
                        if (cursor != null && !batch.reset) batch.events.forEach { event ->
                            if (options().kinds.contains(event.kind)) notify(scope, event, options())
                        }
                        cursors.put(key, batch.cursor)
                        // The offset moves past this scope after every page, so the next run
                        // starts at the following scope even if this one had more pages.
                        check(prefs.edit()
                            .putString("cursors", cursors.toString())
                            .putInt("scope-offset", (index + 1) % scopes.size)
                            .remove("message")
                            .commit())
                    }
                    cursor = batch.cursor
                    if (!batch.more) break
                }
                if (SystemClock.elapsedRealtime() - started > 6 * 60_000) break
            }
            return@withContext true
        } catch (error: ApiFailure) {
            // Any other failure code returns false so the work is retried.
            if (error.code !in setOf("notification_auth_required", "access_denied")) return@withContext false
            synchronized(LOCK) {
                if (generation == prefs.getLong("generation", 0)) {
                    prefs.edit()
                        .putString("message", "通知の権限を確認できません。Googleでログインし直してください。")
                        .commit()
                }
            }
            return@withContext true
        }
    }

    private fun notify(
        scope: NotificationScope,
        event: NotificationEvent,
        options: NotificationOptions
    ) {
        if (!hasPermission()) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // One channel per kind lets users mute kinds separately.
        val channel = "drive-${event.kind}"
        manager.createNotificationChannel(
            NotificationChannel(
                channel,
                "ドライブの${notificationKinds[event.kind]}",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        val opener = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // A name is shown only when names are enabled and the event name is not blank; otherwise
        // generic text is used.
        val body = if (options.showNames && event.name.isNotBlank()) event.name
            else "管轄内のドライブで${notificationKinds[event.kind]}がありました。"
        val notification = Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.caramel_logo)
            .setContentTitle("Caramel · ${notificationKinds[event.kind]}")
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(opener)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .build()
        // The tag joins the scope hash and the event id with a fixed id of 1, so the same event
        // posted again replaces its notification, and setOnlyAlertOnce keeps the update silent.
        manager.notify("${cursorKey(scope.context)}:${event.id}", 1, notification)
    }

    companion object {
        const val WORK = "caramel-drive-notifications"
        private val LOCK = Any()

        /**
         * Gives a 64-character lowercase hex SHA-256 of the context JSON, used as the cursor key
         * and as the notification tag prefix.
         */
        fun cursorKey(context: AccessContext) =
            MessageDigest.getInstance("SHA-256")
                .digest(context.json().toString().toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
