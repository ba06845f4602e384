/*
 * Holds an attachment's name, MIME type and bytes, with a random UUID id.
 */
package jp.pelveno.caramel

data class AiAttachment(val id: String = java.util.UUID.randomUUID().toString(),
                                 val name: String, val mime: String, val bytes: ByteArray)
