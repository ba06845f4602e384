package jp.pelveno.caramel

/**
 * This only clears the login store; screen state is left as it is.
 */
private fun FileController.logoutStoredLogin() {
    loginStore.logout()
}
