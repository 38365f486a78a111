package it.selvitro.gest.ui.management

/** Parse interno di un campo decimale (virgola o punto). */
internal sealed interface DecimalField {
    data class Value(val v: Double) : DecimalField
    /**
     * Empty and Invalid both save as null. Only this type tells them apart.
     */
    data object Empty : DecimalField
    data object Invalid : DecimalField
}
