package it.selvitro.gest.ui.listings.importer

/** L’anteprima dell’annuncio pronto. */
data class ImportPreview(
    val propertyId: String?,
    val source: ImportSource,
    /** Avviso opzionale da mostrare. */
    val notice: String?,
    val partial: Boolean,
    val savedLinks: List<ImportSource>,
    val sameCin: SameCin?,
    val fields: List<ImportField>,
    /** Quante foto sono già presenti sulla struttura destinazione. */
    val photosCurrentCount: Int,
    /** Se le foto sono selezionate. */
    val photosSelected: Boolean,
    /** Le foto estratte, con chiave e flag già-importata. */
    val photos: List<ImportPhoto>,
    val rating: Double?,
    val reviewCount: Int?,
)
