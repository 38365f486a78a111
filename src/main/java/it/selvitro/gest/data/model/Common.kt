/*
 * A shared, lenient Json configuration.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.json.Json

val gestJson = Json {
    // Input keys with no matching property are skipped instead of failing the decode.
    ignoreUnknownKeys = true
    explicitNulls = false
    // A null or unknown enum value for a non-nullable property that has a default falls back to
    // that default.
    coerceInputValues = true
}
