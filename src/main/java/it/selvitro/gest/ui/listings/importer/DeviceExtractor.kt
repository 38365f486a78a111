/*
 * Holds extractor settings built by DeviceRead.parseExtractor, which clamps a positive pollMs to
 * 250–10,000 ms and fills in defaults.
 */
package it.selvitro.gest.ui.listings.importer

data class DeviceExtractor(
    val version: Int,
    val platform: String,
    val script: String,
    val pollMs: Long,
    val readyTimeoutMs: Long,
    val message: String,
)
