package it.selvitro.gest.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A process-wide channel for the OAuth redirect (`it.selvitro.gest://auth-callback`).
 *
 * [it.selvitro.gest.MainActivity] deposits the deep-link URI here, and the owner
 * of the `SocialLogin` consumes it.
 *
 * `StateFlow` (not `SharedFlow`): the deep link can land before the composable that
 * collects it has started, and we still want exactly one delivery that the collector
 * picks up on subscription. We clear it after consumption to avoid replay.
 */
object OAuthCallbackBus {
    private val _pending = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> = _pending.asStateFlow()

    /** Deposit a callback URI. Only `…://auth-callback` URIs are accepted. */
    fun deliver(uri: String) {
        // A URI without this prefix is dropped, and any pending value stays as it was.
        if (uri.startsWith("it.selvitro.gest://auth-callback")) _pending.value = uri
    }

    /** Take (and clear) the pending callback, or null if none. */
    fun consume(): String? {
        val v = _pending.value
        // A second call returns null until deliver stores a new URI.
        _pending.value = null
        return v
    }
}
