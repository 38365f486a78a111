/*
 * Serializable platform and read URL, each null when its key is absent.
 */
package it.selvitro.gest.ui.wizard

import kotlinx.serialization.Serializable

@Serializable
internal data class NeedsDeviceReadDTO(
    val platform: String? = null,
    val readUrl: String? = null,
)
