package it.selvitro.gest.data.model

/**
 * Distingue "campo esplicitamente svuotato" (Null), "campo omesso" (Omitted)
 * e "campo con valore" (Value).
 */
sealed interface ListingPatchField<out T> {
    /**
     * Typed as Nothing so that, with out T, one shared instance fits any field type.
     */
    data object Null : ListingPatchField<Nothing>
    data object Omitted : ListingPatchField<Nothing>
    data class Value<T>(val value: T) : ListingPatchField<T>
}
