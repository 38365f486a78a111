package it.selvitro.gest.ui.channels

/** Riprova caricamento strutture (caso lista proprietà vuota + errore). */
internal class ChannelsRetryReference(
    private val viewModel: ChannelsViewModel,
) : () -> Unit {
    /**
     * Same call as ChannelsViewModelRefresh, used by the empty-state retry action.
     */
    override fun invoke() { viewModel.refresh() }
}
