package jp.pelveno.caramel

import java.util.Base64

/**
 * Standard Base64 alphabet with padding, not the URL-safe variant.
 */
fun encode64(value: ByteArray): String =
    Base64.getEncoder().encodeToString(value)
