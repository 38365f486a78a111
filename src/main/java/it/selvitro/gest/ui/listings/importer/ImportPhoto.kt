package it.selvitro.gest.ui.listings.importer

/** Una foto dell’annuncio: URL originale, chiave di import e already-imported. */
data class ImportPhoto(
    val url: String,
    val key: String,
    val alreadyImported: Boolean,
)
