/*
 * Keeps the mobile login (the active token plus a list of tokens still to revoke) in one AES-GCM
 * encrypted file, using a key held in the Android keystore. The file holds a version byte 1, the
 * 12-byte IV and then the ciphertext with its tag. Every update is a read-modify-write: the
 * current data is read, changed and written back whole through AtomicFile, and all methods lock on
 * the instance.
 */
package jp.pelveno.caramel

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class AndroidLoginStore(
    context: Context,
    filename: String = "mobile-login",
) {
    internal val file = File(context.noBackupFilesDir, filename)
    private val atomic = AtomicFile(file)
    private val alias = "caramel-mobile-login-v1"
    /**
     * Bound into the GCM tag as additional data, so decryption fails unless the same bytes are
     * supplied.
     */
    private val aad = "Caramel mobile login 1".toByteArray()

    /**
     * Locking on the interned alias string lets separate instances share one lock, so two of them
     * never both generate the key. The key is created on first use as a 256-bit AES-GCM keystore
     * key.
     */
    private fun key(): SecretKey = alias.intern().let { name -> synchronized(name) {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (store.containsAlias(alias)) return (store.getKey(alias, null) as SecretKey)
        KeyGenerator.getInstance("AES", "AndroidKeyStore").apply {
            init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
        }.generateKey()
    }}

    @Synchronized
    fun read(): LoginData {
        // With neither the file nor its AtomicFile backup present, there is simply no login yet.
        if (!file.exists() && !File(file.path + ".bak").exists()) return LoginData()
        val blob = atomic.openRead().use { readAiInput(it, 64 * 1024) }
        // 29 bytes is the smallest valid blob: 1 version byte, a 12-byte IV and a 16-byte tag (128
        // bits) for an empty plaintext.
        require(blob.size >= 29 && blob[0] == 1.toByte())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.DECRYPT_MODE,
                key(),
                GCMParameterSpec(128, blob.copyOfRange(1, 13)),
            )
            updateAAD(aad)
        }
        val plain = cipher.doFinal(blob.copyOfRange(13, blob.size))
        val root = JSONObject(verifyUniqueJsonKeys(String(plain)))
        val revocations = root.getJSONArray("revocations")
        require(revocations.length() <= 100)
        return LoginData(
            active = if (root.isNull("active")) null else parseLogin(root.getJSONObject("active")),
            revocations = (0 until revocations.length()).map {
                parseLogin(revocations.getJSONObject(it))
            },
        )
    }

    /**
     * Tokens must be the caramel_mobile_ prefix followed by exactly 43 characters from A-Z, a-z,
     * 0-9, "_" and "-". Any failed check throws, so one bad entry makes the whole read fail.
     */
    private fun parseLogin(json: JSONObject) = SavedLogin(
        json.getString("token"), json.getString("account_id"), json.getLong("expires_at"),
    ).also { require(it.token.matches(Regex("caramel_mobile_[A-Za-z0-9_-]{43}")) &&
        it.accountId.matches(Regex("[A-Za-z0-9_-]{1,128}")) && it.expiresAt > 0
    ) }

    @Synchronized
    private fun write(data: LoginData) {
        val json = JSONObject()
            .put("active", data.active?.json() ?: JSONObject.NULL)
            .put("revocations", JSONArray(data.revocations.map(SavedLogin::json)))
            .toString().toByteArray()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // No IV is passed, so the cipher chooses one, and it is read back through cipher.iv to
            // be stored next to the ciphertext.
            init(Cipher.ENCRYPT_MODE, key())
            updateAAD(aad)
        }
        val output = byteArrayOf(1) + cipher.iv + cipher.doFinal(json)
        val stream = atomic.startWrite()
        try {
            stream.write(output)
            atomic.finishWrite(stream)
        } catch (e: Exception) {
            // failWrite drops the partial output, leaving the previous file in place.
            atomic.failWrite(stream)
            throw e
        }
    }

    @Synchronized
    fun save(login: SavedLogin) {
        // An unreadable file counts as empty, so saving then also drops its stored revocations.
        write(runCatching { read() }.getOrDefault(LoginData()).copy(active = login))
    }

    @Synchronized
    fun logout() {
        val data = runCatching { read() }.getOrDefault(LoginData())
        val now = System.currentTimeMillis() / 1000
        write(LoginData(
            revocations = (data.revocations + listOfNotNull(data.active))
                .filter { it.expiresAt > now }.distinctBy(SavedLogin::token),
        ))
    }

    @Synchronized
    fun revoked(token: String) {
        // Unlike save and logout, a read failure here is thrown to the caller and nothing is
        // written.
        val data = read()
        write(data.copy(revocations = data.revocations.filterNot { it.token == token }))
    }
}
