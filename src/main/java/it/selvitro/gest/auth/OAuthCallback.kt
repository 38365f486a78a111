/*
 * Typed payload of a social sign-in redirect; Code is its only case.
 */
package it.selvitro.gest.auth

/** What a social sign-in redirect carries: the PKCE authorization code. */
sealed interface OAuthCallback {
    data class Code(val code: String) : OAuthCallback
}
