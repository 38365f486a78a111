package it.selvitro.gest.ui.wizard

import it.selvitro.gest.ui.listings.importer.DeviceExtractor

/** An in-app device read for [url], loading [readUrl] and running [extractor]. */
data class WizardDeviceRead(val url: String, val readUrl: String, val extractor: DeviceExtractor)
