package it.selvitro.gest.ui.listings.importer

/** Supplies the device-side extractor for a listing platform. */
public interface ExtractorSource {
    /**
     * Failures come back as a failed Result rather than being thrown.
     */
    public suspend fun fetch(platform: String): Result<DeviceExtractor>
}
