package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * A property together with its management configuration.
 */
@Serializable
data class PropertyStatementConfigDTO(
    val propertyId: String,
    val propertyTitle: String,
    val config: ManagementConfigDTO,
) {
    /** Alias for [propertyId]. */
    val id: String get() = propertyId
}
