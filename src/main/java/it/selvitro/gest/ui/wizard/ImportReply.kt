/*
 * Holds a serializable import reply; every field defaults to null, so absent keys decode as null.
 */
package it.selvitro.gest.ui.wizard

import kotlinx.serialization.Serializable

@Serializable
internal data class ImportReply(
    val ok: Boolean? = null,
    val error: String? = null,
    val listing: ImportedListing? = null,
    val needsDeviceRead: NeedsDeviceReadDTO? = null,
)
