/*
 * Drops the stored login by delegating to the login store.
 */
package jp.pelveno.caramel

internal fun FileController.logoutStoredLogin() {
    loginStore.logout()
}
