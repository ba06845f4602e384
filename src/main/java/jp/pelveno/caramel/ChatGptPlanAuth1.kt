package jp.pelveno.caramel

/** Suspending block that does nothing. */
val chatGptPlanAuth1 = suspend {}
