/*
 * Groups the account, name and email strings describing a feedback sender.
 */
package jp.pelveno.caramel

data class FeedbackSender(val account: String, val name: String, val email: String)
