/*
 * Starts the stand-ins once per test JVM (per Robolectric sandbox) and points the app at them
 * through the system properties its BuildConfig reads.
 */
package jp.pelveno.caramel.stubs

object StubServers {
    val caramel: CaramelStubServer = CaramelStubServer().start().also { System.setProperty("caramel.origin", it.origin) }
    val updates: StubUpdates = StubUpdates().start().also { System.setProperty("caramel.updates", it.base) }
}
