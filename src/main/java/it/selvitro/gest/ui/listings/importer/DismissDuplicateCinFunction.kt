/*
 * Wraps the view model as a no-argument callback that calls dismissDuplicateCin every time it
 * runs.
 */
package it.selvitro.gest.ui.listings.importer

// Nested lambda of ListingImportSheet(...).
private class DismissDuplicateCinFunction(private val viewModel: ListingImportViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissDuplicateCin()
    }
}
