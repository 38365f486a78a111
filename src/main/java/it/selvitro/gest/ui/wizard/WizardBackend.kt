/*
 * Declares the wizard's suspend backend calls: importing a listing from a URL and submitting
 * onboarding with a token.
 */
package it.selvitro.gest.ui.wizard

import it.selvitro.gest.ui.listings.importer.DevicePayload

/** The backend calls the wizard makes. */
interface WizardBackend {
    /**
     * The payload defaults to null, so callers may pass only the URL.
     */
    suspend fun importListing(url: String, payload: DevicePayload? = null): Result<ImportedListing>
    suspend fun onboarding(token: String, body: OnboardingBody): Pair<Int, OnboardingReply?>
}
