package it.selvitro.gest.auth

/** Which browser transport to use for a social login round-trip. */
enum class SocialTransport {
    /** Android Custom Tab — the default. */
    CustomTab,

    /** Android WebView — used for Apple. */
    InAppWebView,
}
