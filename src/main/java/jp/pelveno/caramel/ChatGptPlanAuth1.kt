package jp.pelveno.caramel

/** Suspending block that does nothing. */
internal val chatGptPlanAuth1 = suspend {}
