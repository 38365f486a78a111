/*
 * Holds one month's statement for serialization: its date span, optional property, rows, totals
 * and per-property configs.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * A missing propertyId decodes as null; every other field must be present.
 */
@Serializable
data class MonthlyStatementDTO(
    val month: String,
    val from: String,
    val to: String,
    val propertyId: String? = null,
    val rows: List<StatementRowDTO>,
    val totals: StatementTotalsDTO,
    val configs: List<PropertyStatementConfigDTO>,
)
