package it.selvitro.gest.ui.listings.importer

/**
 * Outcome of a listing import call.
 *
 * `NeedsDeviceRead` carries a [DeviceReadRequest] for the on-device read.
 */
public sealed interface ImportOutcome<out T> {
    public data class Ok<T>(val value: T) : ImportOutcome<T>
    /**
     * The non-Ok cases are typed Nothing, so through `out T` each one fits any ImportOutcome<T>.
     */
    public data class NeedsLink(val message: String) : ImportOutcome<Nothing>
    public data class SameCinConflict(val message: String) : ImportOutcome<Nothing>
    public data class Failed(val message: String) : ImportOutcome<Nothing>
    public data class NeedsDeviceRead(val request: DeviceReadRequest) : ImportOutcome<Nothing>
}
