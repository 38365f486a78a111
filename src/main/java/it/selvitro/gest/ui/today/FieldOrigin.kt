package it.selvitro.gest.ui.today

/** Provenienza di un campo operativo — auto-import dal canale o correzione manuale. */
enum class FieldOrigin {
    /**
     * None means the field came neither from the channel nor by hand.
     */
    None,
    Channel,
    Overridden
}
