package it.selvitro.gest.ui.listings.importer

/** Fonte dell’annuncio: piattaforma + URL; `platformLabel` ne dà il nome leggibile. */
data class ImportSource(val platform: String, val url: String) {
    /**
     * Recomputed on every read and left out of equals and copy, not being a constructor property.
     */
    val platformLabel: String get() = ListingImport.platformName(platform)
}
