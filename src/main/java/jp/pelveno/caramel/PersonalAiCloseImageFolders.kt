/*
 * Adapts the controller's closeImageFolders call into a plain no-argument function value.
 */
package jp.pelveno.caramel

class PersonalAiCloseImageFolders(private val controller: PersonalAiController) : () -> Unit {
    override fun invoke() {
        controller.closeImageFolders()
    }
}
