package jp.pelveno.caramel

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** [PersonalAiController.continueRequest] as a function reference for the request card. */
private class ContinueRequestReference(receiver: Any) :
  FunctionReferenceImpl(0, receiver, PersonalAiController::class.java, "continueRequest", "continueRequest()V", 0),
  Function0<Any?> {
  /**
   * The receiver must be a PersonalAiController, or this cast throws ClassCastException.
   */
  override fun invoke() {
    (receiver as PersonalAiController).continueRequest()
  }
}
