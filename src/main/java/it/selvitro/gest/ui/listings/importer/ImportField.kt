package it.selvitro.gest.ui.listings.importer

import kotlinx.serialization.json.JsonElement

/**
 * One imported field, carrying both raw values and optional preset display strings.
 */
public data class ImportField(
    val key: String,
    val label: String,
    val imported: JsonElement,
    val current: JsonElement?,
    val status: FieldStatus,
    val merge: Boolean,
    val added: List<String>,
    val selected: Boolean,
    val note: String?,
    val importedText: String? = null,
    val currentText: String? = null,
) {
    /** What the imported side reads as (preset text if available, local formatting otherwise). */
    public val importedShown: String
        get() = importedText
            ?: (if (merge) ListingImport.mergeText(this)
            else ListingImport.display(key, imported))

    /** What the current side reads as (preset text if available, local formatting otherwise). */
    public val currentShown: String
        get() = currentText
            ?: (if (current == null) "Vuoto"
            else ListingImport.display(key, current))
}
