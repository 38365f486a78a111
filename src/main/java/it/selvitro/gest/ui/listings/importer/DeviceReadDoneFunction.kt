/*
 * Adapts the view model into a one-argument callback that forwards each DevicePayload it receives
 * to deviceReadDone.
 */
package it.selvitro.gest.ui.listings.importer

// Nested lambda of ListingImportSheet(...).
internal class DeviceReadDoneFunction(private val viewModel: ListingImportViewModel) : Function1<DevicePayload, Unit> {
    override fun invoke(payload: DevicePayload) {
        viewModel.deviceReadDone(payload)
    }
}
