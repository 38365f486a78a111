package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent from the payload; the rest, including icalExportPath and
 * enabled, must be present or decoding fails.
 */
@Serializable
data class ChannelDTO(
    val id: String,
    val propertyId: String,
    val propertyTitle: String,
    val platform: String,
    val enabled: Boolean,
    val icalImportUrl: String? = null,
    val icalExportPath: String,
    val externalListingUrl: String? = null,
    val syncStatus: String? = null,
    val syncError: String? = null,
    val lastSyncAt: String? = null,
    val lastLog: ChannelLastLogDTO? = null,
    val icalLinkIssue: String? = null,
) {
    /** True when the saved iCal link was flagged as not being a calendar. */
    val needsLinkFix: Boolean
        get() = icalLinkIssue == "not_calendar"
}
