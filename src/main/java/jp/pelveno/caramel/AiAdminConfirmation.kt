/*
 * Holds a confirmation dialog's title, message text and button label.
 */
package jp.pelveno.caramel

data class AiAdminConfirmation(val title: String, val text: String, val button: String)
