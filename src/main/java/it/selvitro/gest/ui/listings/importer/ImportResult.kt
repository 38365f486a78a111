package it.selvitro.gest.ui.listings.importer

/** L’esito dell’import. */
data class ImportResult(
    val propertyId: String,
    val created: Boolean,
    val written: Int,
    val photosAdded: Int,
    val photosFailed: Int,
    val warning: String?,
)
