package jp.pelveno.caramel

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Persistence seam for a saved chat, keyed per account.
 */
interface AiConversationStore {
  /** Whether this store keeps each artifact in its own file. False by default. */
  val separateArtifacts: Boolean get() = false

  /** Persist [session], returning it with its canonical id. */
  @Throws(
    IOException::class,
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class,
  )
  fun save(account: String, session: AiSession): AiSession

  /** Newest-first summaries. */
  fun list(account: String): List<AiSessionSummary>

  /** Full session for [id], or null. */
  fun load(account: String, id: String): AiSession?

  fun delete(account: String, id: String)

  /** Store [image] as this conversation's artifact and return the copy to keep. Default: [image] itself. */
  fun artifact(account: String, id: String, image: AiImage): AiImage = image
}
