/*
 * Shared decoder settings: absent nullable fields decode as null even without a default.
 */
package it.selvitro.core.model

import kotlinx.serialization.json.Json

/** The JSON settings of the shared models: unknown keys are skipped, nulls left out. */
val BkJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}
