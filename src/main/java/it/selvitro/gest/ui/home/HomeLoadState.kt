/*
 * Models the home screen's load outcome; only Loaded carries an overview, while Error and NoOrg
 * carry a message.
 */
package it.selvitro.gest.ui.home

import it.selvitro.gest.data.model.OverviewDTO

/** Load states of the home screen. */
sealed interface HomeLoadState {
    data object Loading : HomeLoadState
    data class Loaded(val overview: OverviewDTO) : HomeLoadState
    data object Offline : HomeLoadState
    data class Error(val message: String) : HomeLoadState
    data class NoOrg(val message: String) : HomeLoadState
}
