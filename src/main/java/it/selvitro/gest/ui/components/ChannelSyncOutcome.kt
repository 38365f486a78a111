package it.selvitro.gest.ui.components

/**
 * Channel sync outcome semantics.
 *
 * The engine reports per-channel sync states as free-form strings; this enum is the typed
 * projection a row uses to render its status.
 */
enum class ChannelSyncOutcome {
  Ok,
  Warn,
  Error,
  ;

  /**
   * Both mappers match exactly and case-sensitively, so "OK", "Synced" or padded strings fall to
   * Warn. fromRaw also maps "synced" to Warn, and fromSyncStatus maps "ok" to Warn.
   */
  companion object {
    /**
     * Map an engine-reported raw string to the typed outcome. Unknown values fall back to
     * [Warn] because "we don't know" is the most honest representation — calling them
     * [Ok] would over-promise.
     */
    fun fromRaw(raw: String): ChannelSyncOutcome =
      when (raw) {
        "ok" -> Ok
        "warn" -> Warn
        "error" -> Error
        else -> Warn
      }

    /**
     * Map a backend `syncStatus` string (`"synced"` / `"error"` / anything else) to the typed
     * outcome. Any other value, including null, folds to [Warn].
     */
    fun fromSyncStatus(status: String?): ChannelSyncOutcome =
      when (status) {
        "synced" -> Ok
        "error" -> Error
        else -> Warn
      }
  }
}
