/*
 * Shows a web page inside a Compose screen and polls it with a script until that script yields a
 * readable payload or time runs out. One WebView is built once, shown through AndroidView and
 * destroyed when the composable leaves composition. The counter round keys a LaunchedEffect, and
 * each value of round runs one polling loop that sets didGiveUp when it times out. The status bar
 * reads that flag to swap the spinner and extractor message for an error text and a retry button.
 * Clicking that button bumps round, which cancels any old loop and starts one on a reloaded page.
 */
package it.selvitro.gest.ui.listings.importer

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Mostra un WebView (JS + DOM storage + UA di browser desktop) che carica
 * `readUrl` e interroga periodicamente lo script dell'estrattore. Quando
 * raccoglie il payload chiama [onPayload]; se scade il tempo mostra un
 * messaggio con il pulsante "Riprova", che ricarica la pagina.
 */
@Composable
fun DeviceReader(
    readUrl: String,
    extractor: DeviceExtractor,
    onPayload: (DevicePayload) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = GestTheme.colors
    val context = LocalContext.current

    // Only the retry button changes this value, and because it is the LaunchedEffect key, each new
    // value restarts polling.
    var round by remember { mutableIntStateOf(0) } // incremento = nuovo tentativo

    // Kept across recompositions, so the page and its script state survive redraws. The first load
    // happens here, which is why round 0 does not reload.
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.userAgentString =
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/129.0.0.0 Safari/537.36"
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            // A plain WebViewClient makes link navigation load inside this view instead of being
            // handed to an external app.
            webViewClient = WebViewClient()
            loadUrl(readUrl)
        }
    }

    // Keyed on Unit, so it is set up once. On leaving composition it stops loading and destroys
    // the remembered WebView, which must not be used afterwards.
    DisposableEffect(Unit) {
        onDispose {
            webView.stopLoading()
            webView.destroy()
        }
    }

    var didGiveUp by remember { mutableStateOf(false) }

    // A new round cancels the previous loop, including a pending delay or script evaluation.
    LaunchedEffect(round) {
        didGiveUp = false
        // i nuovi tentativi ricaricano la pagina
        if (round > 0) {
            webView.loadUrl(readUrl)
        }
        // The timeout is checked before each wait. With readyTimeoutMs 10000 and pollMs 500, the
        // script runs about 20 times, the last near the 10 s mark, before the loop gives up.
        val startedAt = System.currentTimeMillis()
        while (true) {
            if (System.currentTimeMillis() - startedAt >= extractor.readyTimeoutMs) {
                didGiveUp = true
                return@LaunchedEffect
            }
            delay(extractor.pollMs)
            // Turns the callback of evaluateJavascript into a suspend call that returns the script
            // result as a string.
            val raw = suspendCancellableCoroutine<String> { cont ->
                webView.evaluateJavascript(extractor.script) { cont.resume(it) }
            }
            // A null decode means the page is not ready yet, so polling continues. The first
            // non-null payload is delivered once and ends the loop without setting didGiveUp.
            DeviceRead.decode(raw)?.let {
                onPayload(it)
                return@LaunchedEffect
            }
        }
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Barra stato
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surfaceRaised)
                .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.md)
                .testTag("device-read-message"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            // The spinner shows while a loop runs or after it has delivered, and only a timeout
            // hides it.
            if (!didGiveUp) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = colors.ink,
                    strokeWidth = 2.dp,
                )
            }
            Text(
                text = if (didGiveUp) "Non sono riuscito a leggere la pagina, riprova."
                else extractor.message,
                style = GestType.footnote,
                color = colors.textPrimary,
                modifier = Modifier.weight(1f),
            )
            // Clicking bumps round, and the new effect then resets didGiveUp and reloads the page.
            if (didGiveUp) {
                Text(
                    text = "Riprova",
                    style = GestType.footnoteMedium,
                    color = Color.White,
                    modifier = Modifier
                        .clip(RoundedCornerShape(GestRadius.lg))
                        .background(colors.navy)
                        .clickable { round++ }
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                        .testTag("device-read-retry"),
                )
            }
        }

        // Weight 1 gives the web view all the height left between the status bar and the footer.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The factory returns the remembered instance instead of building a new view, so the
            // page being polled is the one on screen.
            AndroidView(
                factory = { webView },
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("device-read-web"),
            )
        }

        // Fixed footer under the page, at least 32 dp tall.
        Text(
            text = "Su Booking.com non cambiamo niente: leggiamo soltanto la pagina del tuo annuncio.",
            style = GestType.caption,
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 32.dp)
                .background(colors.surfaceRaised)
                .padding(GestSpacing.sm),
        )
    }
}
