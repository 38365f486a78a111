package it.selvitro.gest.ui.today

/** Stato del passo della tassa di soggiorno. */
data class TaxStep(
    val subtitle: String,
    val disabled: Boolean,
    val forcedDone: Boolean,
    val actionLabel: String?,
)
