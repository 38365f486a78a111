package it.selvitro.gest.ui.earnings

/** Azione del banner: rilancia il refresh. */
internal class RefreshAction(private val vm: EarningsViewModel) : () -> Unit {
    /**
     * Typed as a plain () -> Unit, so the banner needs no reference to the view model.
     */
    override fun invoke() = vm.refresh()
}
