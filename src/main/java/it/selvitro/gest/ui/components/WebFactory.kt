package it.selvitro.gest.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Factory for WebViews: the **same** client/policy/popup config for the main view and every
 * popup it opens at any depth.
 */
internal class WebFactory(
    private val context: Context,
    private val decide: (String) -> WebNav,
    private val onPopup: (WebView) -> Unit,
    private val onClosePopup: (WebView) -> Unit,
) {
    /**
     * Creates one configured WebView, recursively wiring `onCreateWindow` so a popup it opens
     * (`window.open` from any frame depth) gets a child configured the same way.
     */
    fun make(): WebView {
        // Activities are started with FLAG_ACTIVITY_NEW_TASK, so this context does not need to be
        // an Activity.
        val webView = WebView(context)
        with(webView.settings) {
            @SuppressLint("SetJavaScriptEnabled")
            run { javaScriptEnabled = true }
            domStorageEnabled = true
            setSupportMultipleWindows(true)
            // Both settings are needed for window.open to reach onCreateWindow instead of loading
            // in the same view.
            javaScriptCanOpenWindowsAutomatically = true
        }
        // Accept third-party cookies in this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning true cancels the WebView's own load of the URL.
                return handle(request.url.toString())
            }

            // Stop the load as soon as it starts when [decide] classifies the URL as
            // [WebNav.Intercept].
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // This catches loads that skip shouldOverrideUrlLoading, such as loadUrl calls
                // made from app code.
                if (decide(url) == WebNav.Intercept) view.stopLoading()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                // The child is built by make(), so it gets the same clients and policy at any
                // popup depth.
                val child = make()
                onPopup(child)
                (resultMsg.obj as WebView.WebViewTransport).webView = child
                // The child is delivered only once the transport is set and the message is sent.
                // Returning true reports that a window was created.
                resultMsg.sendToTarget()
                return true
            }

            // window.close() from a popup's page: the host removes the window passed here.
            override fun onCloseWindow(window: WebView) = onClosePopup(window)
        }
        return webView
    }

    // Returns true when the WebView must not load [url]: intercepted, blocked, or handed to another app.
    private fun handle(url: String): Boolean =
        when (val decision = decide(url)) {
            WebNav.Stay -> false
            WebNav.Intercept, WebNav.Blocked -> true
            is WebNav.External -> {
                // If starting the activity fails, for example because no app handles the URL, the
                // failure is swallowed. The WebView still does not load the URL.
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(decision.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                true
            }
        }
}
