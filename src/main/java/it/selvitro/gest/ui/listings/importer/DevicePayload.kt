package it.selvitro.gest.ui.listings.importer

/** `ready` payload the extractor resolves with, parsed out of the evaluateJavascript string. */
data class DevicePayload(val url: String, val html: String)
