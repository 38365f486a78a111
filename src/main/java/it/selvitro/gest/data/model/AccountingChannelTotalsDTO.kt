/*
 * Serializable record pairing a channel name with its accounting totals.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountingChannelTotalsDTO(
  val channel: String,
  val totals: AccountingTotalsDTO,
) {
  /**
   * Computed from channel with no backing field, so it is not serialized.
   */
  val id: String
    get() = channel
}
