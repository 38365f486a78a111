/*
 * Forwards each invocation to the view model's refresh, giving a () -> Unit callback object.
 */
package it.selvitro.gest.ui.channels

/** Riferimento a [ChannelsViewModel.refresh]. */
internal class ChannelsViewModelRefresh(
    private val viewModel: ChannelsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
