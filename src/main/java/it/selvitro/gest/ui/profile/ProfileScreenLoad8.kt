/*
 * Adapts ProfileViewModel.load into a Function0 usable as a callback.
 */
package it.selvitro.gest.ui.profile

internal class ProfileScreenLoad8(private val receiver: ProfileViewModel) :
    Function0<Unit> {
    override fun invoke() {
        receiver.load()
    }
}
