/*
 * Stands in for the app's update server: a plain file server on the JDK's com.sun.net.httpserver at
 * 127.0.0.1 that serves latest.json and the release file from a folder (the app finds it through
 * -Dcaramel.updates). publish() writes a release there with its real length and SHA-256.
 */
package jp.pelveno.caramel.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONObject

class StubUpdates : AutoCloseable {
    val folder: File = Files.createTempDirectory("caramel-updates").toFile()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path.substringAfterLast('/'))
            val bytes = file.takeIf { exchange.requestMethod == "GET" && it.isFile }?.readBytes()
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong()?.takeIf { it > 0 } ?: -1)
            exchange.responseBody.use { if (bytes != null) it.write(bytes) }
        }
    }
    val base get() = "http://127.0.0.1:${server.address.port}/caramel/updates/android/universal/"

    fun start() = apply { server.start() }
    override fun close() = server.stop(0)

    fun clear() {
        folder.listFiles()?.forEach { it.delete() }
    }

    /** Publishes a release; sha256 may be given to describe other bytes than those served. */
    fun publish(versionCode: Int, versionName: String, bytes: ByteArray, sha256: String? = null) {
        val name = "Caramel-$versionName.apk"
        File(folder, name).writeBytes(bytes)
        File(folder, "latest.json").writeText(JSONObject()
            .put("schemaVersion", 1).put("appId", "Caramel").put("platform", "android").put("packageName", "jp.pelveno.caramel")
            .put("versionCode", versionCode).put("versionName", versionName).put("file", name).put("byteLength", bytes.size)
            .put("sha256", sha256 ?: MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
            .toString())
    }
}
