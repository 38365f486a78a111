package it.selvitro.gest.ui.profile

/** Screen load state. */
sealed interface ProfileState {
    data object Loading : ProfileState

    /**
     * Error and NoOrg carry a message; the other states carry no data.
     */
    data class Error(val message: String) : ProfileState

    /** User has no organization. */
    data class NoOrg(val message: String) : ProfileState

    /** No profile found. */
    data object NotFound : ProfileState

    data object Offline : ProfileState

    data object Loaded : ProfileState
}
