/*
 * Pairs the provider name sent to GoTrue with its display label.
 */
package it.selvitro.core.auth

/** Social sign-in providers: [raw] is GoTrue's provider name, [label] the one shown. */
enum class SocialProvider(val raw: String, val label: String) {
    Apple("apple", "Apple"),
    Google("google", "Google"),
}
