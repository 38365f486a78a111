package it.selvitro.gest.ui.components

/** Pure scheme and host policy driving [webNavDecision] (testable without a WebView). */
private val actionSchemes = setOf("tel", "mailto", "sms", "geo")
private val whatsAppHosts = setOf("wa.me", "api.whatsapp.com")

/**
 * Ordered, pure decision for an outgoing navigation: an active request [intercept]
 * wins, then URL scheme, then WhatsApp hosts over HTTP(S); unknown schemes are [WebNav.Blocked].
 */
internal fun webNavDecision(
    url: String,
    intercept: ((String) -> Boolean)?,
): WebNav {
    // Active (not-yet-fulfilled) request wins over everything else.
    if (intercept?.invoke(url) == true) return WebNav.Intercept

    // With no ':' the scheme is "", so a scheme-less URL ends up as Blocked. Example: "Tel:123"
    // gives "tel".
    val scheme = url.substringBefore(':', "").lowercase()
    // Navigable / internal schemes stay in the WebView.
    if (scheme in setOf("about", "data", "blob", "javascript")) return WebNav.Stay

    // Action schemes are handed to another app.
    if (scheme in actionSchemes) return WebNav.External(url)

    return when (scheme) {
        "http", "https" -> {
            val host = url.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore(':').lowercase()
            if (host in whatsAppHosts) WebNav.External(url) else WebNav.Stay
        }
        // Unknown schemes are never launched.
        else -> WebNav.Blocked
    }
}

/**
 * Back unwinds popups first, then the page history, then closes the modal.
 */
internal fun webBackAction(
    popups: Int,
    mainCanGoBack: Boolean,
): WebBack = when {
    // Open popups are always closed before the page history is used.
    popups > 0 -> WebBack.ClosePopup
    mainCanGoBack -> WebBack.GoBack
    else -> WebBack.CloseSheet
}
