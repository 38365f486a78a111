package it.selvitro.gest.ui.listings.importer

/** Request surfaced when an error says the URL must be read on-device. */
data class DeviceReadRequest(val platform: String, val readUrl: String)
