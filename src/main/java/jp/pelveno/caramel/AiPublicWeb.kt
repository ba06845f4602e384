package jp.pelveno.caramel

import java.net.InetAddress
import java.net.URI

fun aiPublicAddress(address: InetAddress): Boolean {
  if (
    address.isAnyLocalAddress ||
    address.isLoopbackAddress ||
    address.isLinkLocalAddress ||
    address.isSiteLocalAddress ||
    address.isMulticastAddress
  ) return false
  // Kotlin bytes are signed, so they are masked to 0..255 before the range checks.
  val bytes = address.address.map { it.toInt() and 255 }
  if (bytes.size == 4) {
    if (
      bytes[0] in setOf(0, 10, 127) ||
      bytes[0] >= 224 ||
      bytes[0] == 100 && bytes[1] in 64..127 ||
      bytes[0] == 169 && bytes[1] == 254 ||
      bytes[0] == 172 && bytes[1] in 16..31 ||
      bytes[0] == 192 && (bytes[1] == 168 || bytes[1] == 0 && bytes[2] in setOf(0, 2)) ||
      bytes[0] == 198 && (bytes[1] in setOf(18, 19) || bytes[1] == 51 && bytes[2] == 100) ||
      bytes[0] == 203 && bytes[1] == 0 && bytes[2] == 113
    ) return false
    return true
  }
  if (bytes.size == 16) {
    // Only the global unicast range (2000::/3), minus a few reserved blocks
    if (
      bytes[0] in 32..63 &&
      !(bytes[0] == 0x20 && bytes[1] == 1 && bytes[2] <= 1) &&
      !(bytes[0] == 0x20 && bytes[1] == 1 && bytes[2] == 0xd && bytes[3] == 0xb8) &&
      !(bytes[0] == 0x20 && bytes[1] == 2)
    ) return true
  }
  // Any other length, or IPv6 outside the accepted range, counts as non-public.
  return false
}

fun aiPublicUrl(value: String): URI {
  val uri = URI(value)
  // Any explicit port, even 443, is rejected, as is a host with a trailing dot.
  require(
    uri.scheme in setOf("http", "https") &&
      uri.host != null &&
      uri.rawUserInfo == null &&
      uri.port == -1 &&
      !uri.host.endsWith('.') &&
      !uri.host.equals("localhost", ignoreCase = true) &&
      value.length <= 2_000
  ) { "公開HTTP/HTTPSのURLを指定してください。" }
  return URI(
    "${uri.scheme}://${uri.rawAuthority}${uri.rawPath.ifBlank { "/" }}${uri.rawQuery?.let { "?$it" } ?: ""}"
  )
}
