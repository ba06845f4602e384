/*
 * Encrypts and decrypts image bytes with a mix of RSA and AES. Each instance makes its own
 * RSA-2048 key pair and publishes the public half as Base64 X.509 in publicKey. seal encrypts
 * bytes under a fresh AES-256-GCM key and wraps that key with the recipient's RSA-OAEP SHA-256
 * key. open unwraps the key with this instance's private key, so only the instance whose publicKey
 * was passed to seal can open the result. The id is bound as GCM associated data, so open needs
 * the same id that seal used. The result is a JSON object with Base64 fields key, iv and data.
 */
package jp.pelveno.caramel

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AiImageCrypto {
    /**
     * The pair is made per instance, so a value sealed to another instance's publicKey cannot be
     * opened here.
     */
    private val pair: KeyPair =
        KeyPairGenerator.getInstance("RSA").apply {
            initialize(2048)
        }.generateKeyPair()

    val publicKey: String = Base64.getEncoder().encodeToString(pair.public.encoded)

    /** Encrypts an image file body with an ephemeral AES-GCM key and returns it as JSON with the RSA-wrapped key. */
    fun seal(bytes: ByteArray, recipient: String, id: String): String {
        val recipientKey: PublicKey =
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(recipient)))
        val key =
            KeyGenerator.getInstance("AES").apply {
                init(256)
            }.generateKey()
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        cipher.updateAAD(id.toByteArray(Charsets.UTF_8))
        return buildJsonObject {
            put("key", Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, recipientKey).doFinal(key.encoded)))
            put("iv", Base64.getEncoder().encodeToString(iv))
            put("data", Base64.getEncoder().encodeToString(cipher.doFinal(bytes)))
        }.toString()
    }

    fun open(value: String, id: String): ByteArray {
        // Caps the input size before parsing; a longer string throws IllegalArgumentException.
        require(value.length <= 23_000_000)
        val fields = Json.parseToJsonElement(verifyUniqueJsonKeys(value)).jsonObject
        // Exactly these three keys are required; any missing or extra key is rejected.
        require(fields.keys == setOf("key", "iv", "data"))
        val aesKey = rsa(Cipher.DECRYPT_MODE, pair.private).doFinal(fields.b64("key"))
        val iv = fields.b64("iv")
        // Requires a 32-byte AES key and a 12-byte IV, which are the sizes seal produces.
        require(aesKey.size == 32 && iv.size == 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(id.toByteArray(Charsets.UTF_8))
        // Throws if the GCM tag check fails, for example when the id or data differs from what was
        // sealed.
        return cipher.doFinal(fields.b64("data"))
    }

    private fun rsa(mode: Int, key: java.security.Key): Cipher =
        Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
            init(mode, key, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        }

    private fun JsonObject.b64(key: String): ByteArray =
        Base64.getDecoder().decode(getValue(key).jsonPrimitive.content)
}
