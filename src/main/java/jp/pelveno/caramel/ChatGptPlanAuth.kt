/*
 * Keeps ChatGPT sign-in state for each user id as one JSON record of profiles in a
 * CredentialVault, along with a per-install host id in shared preferences. Most methods take the
 * shared mutex, then read the record, change the selected profile and write the whole record back.
 * Token responses are first saved as a "pending" checkpoint and only then validated into subject,
 * scopes and tokens, so a saved but unvalidated response is checked again on the next status,
 * access or select. While the one login job runs, status returns false and accessToken, select and
 * signOut refuse; cancel tears that job down.
 */
package jp.pelveno.caramel

import android.content.Context
import android.content.SharedPreferences
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

class ChatGptPlanAuth(
    context: Context,
    internal val openBrowser: suspend (String) -> Unit,
    internal val http: ChatGptPlanTransport = ChatGptPlanHttp(),
    internal val awaitForeground: suspend () -> Unit = {},
) {
    // Stores one record per uid; every write replaces the whole record, so callers always pass the
    // full record they read.
    internal val vault = CredentialVault(context, "chatgpt-plan")
    private val preferences: SharedPreferences = context.getSharedPreferences("caramel-chatgpt-plan-host", Context.MODE_PRIVATE)
    // Serializes read-modify-write of vault records; login holds it for its entire run.
    private val mutex = Mutex()
    // Holds a server socket that cancel closes and clears through getAndSet, so it is closed at
    // most once.
    internal val pendingServer = AtomicReference<ServerSocket?>()
    // At most one login job is registered at a time; login claims the slot with compareAndSet and
    // releases only its own job.
    private val loginJob = AtomicReference<kotlinx.coroutines.Job?>()
    val loginRunning: Boolean
        get() = loginJob.get()?.isActive == true

    // Fetches the OpenID configuration and rejects it unless the issuer matches, then passes each
    // of the four endpoint URLs to ChatGptPlanProtocol.endpoint; callers read endpoints from the
    // returned object.
    internal suspend fun discovery(): JSONObject = http.json("https://auth.openai.com/.well-known/openid-configuration").also {
        require(it.getString("issuer") == "https://auth.openai.com") { "Failed requirement." }
        listOf("authorization_endpoint", "token_endpoint", "jwks_uri", "revocation_endpoint").forEach { name ->
            ChatGptPlanProtocol.endpoint(it.getString(name))
        }
    }

    // Returns the stored host id, or creates a urn:uuid one and saves it with a synchronous
    // commit; check throws if the save fails, so an unsaved id is never handed out.
    internal fun host() = preferences.getString("host", null) ?: "urn:uuid:${UUID.randomUUID()}".also { value ->
        check(preferences.edit().putString("host", value).commit()) { "ChatGPTの端末登録を保存できません。" }
    }

    // A uid with nothing stored gets an empty version-1 record; it is persisted only when a caller
    // writes it.
    internal fun read(uid: String) = vault.read(uid) ?: JSONObject().put("version", 1).put("profiles", JSONArray())
    internal fun profiles(record: JSONObject) = record.getJSONArray("profiles").let { records -> List(records.length()) { records.getJSONObject(it) } }
    // Matches the profile whose id equals the record's "active" value; optString yields an empty
    // string when "active" is absent.
    internal fun selected(record: JSONObject) = profiles(record).firstOrNull { it.getString("id") == record.optString("active") }
    internal fun scopes(profile: JSONObject) = profile.optJSONArray("scopes")?.let { List(it.length()) { index -> it.getString(index) } }.orEmpty()

    // Stamps the raw token response with the time it arrived and persists it before validation, so
    // expiry is measured from receipt and a crash keeps the response.
    internal fun checkpoint(uid: String, record: JSONObject, profile: JSONObject, response: JSONObject, nonce: String?) {
        profile.put("pending", JSONObject().put("response", response).put("receivedAt", System.currentTimeMillis()).apply { nonce?.let { put("nonce", it) } })
        vault.write(uid, record)
    }

    // Does nothing when no checkpoint is stored; on any failed requirement it throws, leaving the
    // pending response in place.
    internal suspend fun validatePending(uid: String, record: JSONObject, profile: JSONObject, configuration: JSONObject) {
        val pending = profile.optJSONObject("pending") ?: return
        val response = pending.getJSONObject("response")
        if (response.has("id_token")) {
            // Checks the ID token against the profile's client id, the stored nonce (or none), the
            // issuer's key set and the receipt time.
            val identity = ChatGptPlanProtocol.identity(
                response.getString("id_token"),
                profile.getString("client_id"),
                pending.optString("nonce").ifEmpty { null },
                http.json(configuration.getString("jwks_uri")),
                pending.getLong("receivedAt"),
            )
            val subject = identity.getString("sub")
            // A profile may gain a subject once but never change it; another account must become a
            // new profile.
            require(profile.optString("subject").let { it.isEmpty() || it == subject }) {
                "別のChatGPTアカウントが返されました。新しい登録として追加してください。"
            }
            profile.put("subject", subject)
                .put("email", identity.optString("email"))
                .put("name", identity.optString("name"))
                .put("id_token", response.getString("id_token"))
            // The welcome flag carries over when any profile with the same subject, this one
            // included, was already welcomed.
            if (profiles(record).any { it.optString("subject") == subject && it.optBoolean("welcomed") }) profile.put("welcomed", true)
        } else require(!pending.has("nonce") && profile.optString("subject").isNotBlank())
        val grantedScopes = ChatGptPlanProtocol.granted(response, scopes(profile))
        profile.put("scopes", JSONArray(grantedScopes))
        // Tokens are kept only when both access and refresh tokens arrive; otherwise they are
        // dropped and connected reports false.
        if (response.has("access_token") && response.has("refresh_token")) {
            require(response.optString("token_type").equals("Bearer", true)) { "Failed requirement." }
            require(response.getString("access_token").isNotBlank()) { "Failed requirement." }
            require(response.getString("refresh_token").isNotBlank()) { "Failed requirement." }
            require(response.get("expires_in") is Number) { "Failed requirement." }
            val lifetimeSeconds = response.getLong("expires_in")
            require(lifetimeSeconds in 1..86_400) { "Failed requirement." }
            // Expiry is receipt time plus lifetime, e.g. receivedAt 1,000,000 ms and expires_in
            // 3600 gives expiresAt 4,600,000 ms.
            profile.put("tokens", JSONObject().put("access_token", response.getString("access_token")).put("refresh_token", response.getString("refresh_token")).put("expiresAt", pending.getLong("receivedAt") + response.getLong("expires_in") * 1_000L))
        } else {
            profile.remove("tokens")
        }
        // Drops the checkpoint and the cached model list so models are fetched again with the new
        // token.
        profile.remove("pending")
        profile.remove("models")
        profile.remove("modelsAt")
        profile.remove("modelLabels")
        vault.write(uid, record)
    }

    // Reports whether the selected profile has tokens carrying the direct-use scope, validating
    // any checkpoint first and refreshing tokens that are close to expiry.
    private suspend fun connected(uid: String, record: JSONObject, profile: JSONObject): Boolean {
        if (profile.has("pending")) validatePending(uid, record, profile, discovery())
        val tokens = profile.optJSONObject("tokens") ?: return false
        if ("chatgpt.tokens.use.direct" !in scopes(profile)) return false
        // Tokens are refreshed once fewer than 90 seconds remain.
        if (tokens.getLong("expiresAt") > System.currentTimeMillis() + 90_000) {
            if ("chatgpt.tokens.use.direct" !in scopes(profile) || profile.optJSONObject("tokens") == null) return false
            return true
        }
        val configuration = discovery()
        // Refreshes through the token endpoint with the refresh grant, scoped to the API resource.
        val response = try {
            http.form(configuration.getString("token_endpoint"), linkedMapOf("grant_type" to "refresh_token", "client_id" to profile.getString("client_id"), "refresh_token" to tokens.getString("refresh_token"), "resource" to "https://api.openai.com/v1"))
        } catch (exception: ChatGptPlanException) {
            // A rejected refresh token clears the tokens and checkpoint on disk before rethrowing,
            // so the user must sign in again.
            if (exception.code == "invalid_grant") {
                profile.remove("tokens")
                profile.remove("pending")
                vault.write(uid, record)
            }
            throw exception
        }
        if (!response.has("refresh_token")) response.put("refresh_token", tokens.getString("refresh_token"))
        // The refresh response carries no nonce, so validation takes the no-ID-token branch unless
        // an ID token was returned.
        checkpoint(uid, record, profile, response, null)
        validatePending(uid, record, profile, configuration)
        if ("chatgpt.tokens.use.direct" !in scopes(profile) || profile.optJSONObject("tokens") == null) return false
        return true
    }

    // Skips the fetch while the cached list is newer than 15 minutes (900,000 ms); otherwise it
    // fetches with the current access token and replaces the cache.
    internal suspend fun models(uid: String, record: JSONObject, profile: JSONObject) {
        if (profile.has("models") && profile.optLong("modelsAt") > System.currentTimeMillis() - 15 * 60_000L) return
        val response = http.json("https://api.openai.com/v1/models", profile.getJSONObject("tokens").getString("access_token"))
        val values = response.getJSONArray("models")
        // Lists longer than 500 entries are rejected outright rather than truncated.
        require(values.length() <= 500) { "Failed requirement." }
        val models = JSONArray()
        val labels = JSONObject()
        for (index in 0 until values.length()) {
            val model = values.getJSONObject(index)
            // Only models with visibility "list" are offered; labels fall back to the slug when no
            // display name is given.
            if (model.optString("visibility") != "list") continue
            models.put(model.getString("slug"))
            labels.put(model.getString("slug"), model.optString("display_name", model.getString("slug")))
        }
        profile.put("models", models).put("modelLabels", labels).put("modelsAt", System.currentTimeMillis())
        vault.write(uid, record)
    }

    // Returns false instead of waiting while a login runs, because login holds the mutex for up to
    // 15 minutes.
    suspend fun status(uid: String) = if (loginRunning) false else mutex.withLock {
        val record = read(uid)
        val profile = selected(record) ?: return@withLock false
        if (!connected(uid, record, profile)) return@withLock false
        models(uid, record, profile)
        true
    }

    // Reads without the mutex; a profile with neither email nor name at index 1 is labelled
    // "ChatGPT接続 · 2".
    suspend fun view(uid: String) = withContext(Dispatchers.IO) {
        val record = read(uid)
        val selected = selected(record)
        val profiles = JSONArray()
        profiles(record).forEachIndexed { index, profile ->
            val label = profile.optString("email").ifBlank { profile.optString("name").ifBlank { "ChatGPT接続" } }
            profiles.put(JSONObject().put("id", profile.getString("id")).put("label", "$label · ${index + 1}"))
        }
        JSONObject().put("chatgptAccounts", profiles)
            .put("chatgptAccount", selected?.getString("id").orEmpty())
            .put("availableModels", selected?.optJSONArray("models") ?: JSONArray())
            .put("modelLabels", selected?.optJSONObject("modelLabels") ?: JSONObject())
            .put("chatgptWelcome", selected != null && selected.optJSONObject("tokens") != null && "chatgpt.tokens.use.direct" in scopes(selected) && !selected.optBoolean("welcomed"))
            .put("chatgptLoginBusy", loginRunning)
    }

    // Writes the record even when no profile is selected.
    suspend fun acknowledge(uid: String): Unit = mutex.withLock {
        val record = read(uid)
        selected(record)?.put("welcomed", true)
        vault.write(uid, record)
    }

    // Ignores reports made with any token other than the current access token, so a stale
    // rejection cannot trim a newer model list.
    suspend fun rejectModel(uid: String, model: String, token: String): Unit = mutex.withLock {
        val record = read(uid)
        val profile = selected(record) ?: return@withLock
        if (profile.optJSONObject("tokens")?.optString("access_token") != token) return@withLock
        val models = profile.optJSONArray("models") ?: return@withLock
        val retained = JSONArray()
        for (index in 0 until models.length()) models.getString(index).takeIf { it != model }?.let(retained::put)
        profile.put("models", retained)
        vault.write(uid, record)
    }

    // Throws a coded ChatGptPlanException for each failure (login running, no profile, no
    // permission, model not listed), otherwise returns a current access token.
    suspend fun accessToken(uid: String, model: String) = if (loginRunning) throw ChatGptPlanException("login_in_progress", "ChatGPTの接続が完了してから送信してください。") else mutex.withLock {
        val record = read(uid)
        val profile = selected(record) ?: throw ChatGptPlanException("authentication_required", "Continue with ChatGPTから接続してください。")
        if (!connected(uid, record, profile)) throw ChatGptPlanException("permission_required", "ChatGPTの設定で、このアプリによる契約利用を許可してください。")
        models(uid, record, profile)
        val models = profile.getJSONArray("models")
        val available = (0 until models.length()).any { models.getString(it) == model }
        if (!available) throw ChatGptPlanException("model_unavailable", "選択したGPTモデルは現在のアカウントで利用できません。モデルを選び直してください。")
        profile.getJSONObject("tokens").getString("access_token")
    }

    // Validates a pending checkpoint before switching, so a failed validation leaves the active
    // profile unchanged.
    suspend fun select(uid: String, id: String): Unit = if (loginRunning) error("Check failed.") else mutex.withLock {
        val record = read(uid)
        val profile = profiles(record).firstOrNull { it.getString("id") == id } ?: error("ChatGPTの接続を選び直してください。")
        if (profile.has("pending")) validatePending(uid, record, profile, discovery())
        record.put("active", id)
        vault.write(uid, record)
    }

    // Returns true when the refresh token was revoked or there was none; local tokens and caches
    // are cleared even when revocation fails, while the profile and its subject stay.
    suspend fun signOut(uid: String): Boolean {
        if (loginRunning) error("Check failed.")
        return mutex.withLock {
            val record = read(uid)
            val profile = selected(record) ?: return@withLock true
            // A checkpointed response is preferred because its refresh token can be newer than the
            // stored one.
            val refreshToken = profile.optJSONObject("pending")?.optJSONObject("response")?.optString("refresh_token")?.ifEmpty { null }
                ?: profile.optJSONObject("tokens")?.optString("refresh_token")
            var revoked = refreshToken.isNullOrEmpty()
            if (!refreshToken.isNullOrEmpty()) {
                try {
                    val configuration = discovery()
                    // Tries at most twice with a one-second pause; only non-API errors, HTTP 5xx
                    // and 429 are retried, and others escape to the outer catch.
                    repeat(2) { attempt ->
                        if (!revoked) try {
                            http.form(configuration.getString("revocation_endpoint"), linkedMapOf("token" to refreshToken, "token_type_hint" to "refresh_token", "client_id" to profile.getString("client_id")))
                            revoked = true
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (exception: Exception) {
                            val retryable = exception !is ChatGptPlanException || exception.code.startsWith("http_5") || exception.code == "http_429"
                            if (!retryable) throw exception
                            if (attempt == 0) delay(1_000L)
                        }
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    // Revocation is best effort; the local credentials are cleared either way.
                }
            }
            profile.remove("tokens")
            profile.remove("pending")
            profile.remove("id_token")
            profile.remove("models")
            profile.remove("modelsAt")
            profile.remove("modelLabels")
            vault.write(uid, record)
            revoked
        }
    }

    // Fails if a login is already running, then registers this coroutine's job and runs the login
    // under the mutex on the IO dispatcher with a 15-minute limit.
    suspend fun login(uid: String, add: Boolean = false) {
        if (loginRunning) error("ChatGPTへの接続を完了するか、中断してください。")
        val job = currentCoroutineContext().job
        check(loginJob.compareAndSet(null, job)) { "Check failed." }
        try {
            withTimeout(15 * 60_000L) {
                mutex.withLock {
                    withContext(Dispatchers.IO) {
                        runLogin(this, uid, add)
                    }
                }
            }
        } catch (exception: Exception) {
            // When the caller itself was cancelled, this throws its CancellationException in place
            // of the failure.
            currentCoroutineContext().ensureActive()
            throw exception
        } finally {
            // Releases the slot only if it still holds this job.
            loginJob.compareAndSet(job, null)
        }
    }

    // Cancels the login job, closes the pending server socket and cancels the transport's
    // in-flight work.
    fun cancel() {
        loginJob.get()?.cancel()
        pendingServer.getAndSet(null)?.close()
        http.cancel()
    }
}

/** Suspending block that does nothing. */
val noOpSuspendBlock = suspend {}
