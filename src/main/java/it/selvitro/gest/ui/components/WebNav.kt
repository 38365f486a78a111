package it.selvitro.gest.ui.components

/**
 * What to do with an outgoing navigation — the policy is pure (see [webNavDecision]);
 * [WebViewClient.shouldOverrideUrlLoading] merely executes it.
 */
internal sealed interface WebNav {
    /**
     * Stay makes shouldOverrideUrlLoading return false, so the WebView loads the URL itself.
     */
    data object Stay : WebNav

    /** Active request intercepted — the WebView load is stopped. */
    data object Intercept : WebNav

    /** Handed to another app; the WebView load is cancelled. */
    data class External(val url: String) : WebNav

    /** Unknown scheme — never launched. */
    data object Blocked : WebNav
}
