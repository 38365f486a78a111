package it.selvitro.gest.ui.listings.importer

/** Comparison status of one imported field against the local listing. */
public enum class FieldStatus {
    New,
    Same,
    Different,
    Unsupported;

    /**
     * Matching is exact and case-sensitive, so "New" or "NEW" maps to Unsupported.
     */
    public companion object {
        // Anything unknown or missing counts as unsupported.
        public fun from(raw: String?): FieldStatus = when (raw) {
            "new" -> New
            "same" -> Same
            "different" -> Different
            else -> Unsupported
        }
    }
}
