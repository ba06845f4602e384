/*
 * Keeps one encrypted JSON record per key (for example per signed-in account) in its own file under
 * noBackupFilesDir. Each file is AES-GCM with a key held in the Android keystore: a version byte 1,
 * the 12-byte IV, then the ciphertext with its tag; the record's key is bound in as additional data,
 * so a file moved to another name does not decrypt. Files are written whole through AtomicFile.
 */
package jp.pelveno.caramel

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class CredentialVault(context: Context, private val name: String) {
    private val folder = File(context.noBackupFilesDir, "vault-$name")
    private val alias = "caramel-vault-$name-v1"

    private fun key(): SecretKey = alias.intern().let { lock -> synchronized(lock) {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (store.containsAlias(alias)) return (store.getKey(alias, null) as SecretKey)
        KeyGenerator.getInstance("AES", "AndroidKeyStore").apply {
            init(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
        }.generateKey()
    }}

    // File names are the SHA-256 of the record key, so no account id appears on disk.
    private fun file(uid: String) = AtomicFile(File(folder, MessageDigest.getInstance("SHA-256")
        .digest(uid.toByteArray()).joinToString("") { "%02x".format(it) }))

    private fun aad(uid: String) = "Caramel $name 1\u0000$uid".toByteArray()

    @Synchronized
    fun read(uid: String): JSONObject? {
        val file = file(uid)
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return null
        val blob = file.openRead().use { readAiInput(it, 64 * 1024 * 1024) }
        require(blob.size >= 29 && blob[0] == 1.toByte())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, blob.copyOfRange(1, 13)))
            updateAAD(aad(uid))
        }
        return JSONObject(verifyUniqueJsonKeys(String(cipher.doFinal(blob.copyOfRange(13, blob.size)))))
    }

    @Synchronized
    fun write(uid: String, record: JSONObject) {
        folder.mkdirs()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key())
            updateAAD(aad(uid))
        }
        val output = byteArrayOf(1) + cipher.iv + cipher.doFinal(record.toString().toByteArray())
        val file = file(uid)
        val stream = file.startWrite()
        try {
            stream.write(output)
            file.finishWrite(stream)
        } catch (e: Exception) {
            file.failWrite(stream)
            throw e
        }
    }

    @Synchronized
    fun delete(uid: String) = file(uid).delete()
}
