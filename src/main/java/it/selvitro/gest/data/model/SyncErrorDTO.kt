/*
 * Serializable record pairing a property and platform with an optional sync error and timestamp.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SyncErrorDTO(
  val propertyId: String,
  val propertyTitle: String,
  val platform: String,
  val syncError: String? = null,
  val lastSyncAt: String? = null,
) {
  /**
   * Getter-only, so not serialized; e.g. "p1" and "web" give "p1-web".
   */
  val id: String get() = "$propertyId-$platform"
}
