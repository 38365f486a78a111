package it.selvitro.gest.ui.components

import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * Pannello web a schermo intero, per aprire le pagine senza uscire dall'app.
 * Le “finestre” che la pagina apre (`window.open`) restano dentro l’app:
 * vengono mostrate in una cornice a parte, con un proprio “Chiudi finestra”,
 * e si chiudono anche col gesto di indietro.
 */
@Composable
fun GestWebSheet(
    url: String,
    onClose: () -> Unit,
    title: String = "",
    intercept: ((String) -> Boolean)? = null,
) {
    // Letto al momento della navigazione: la factory ricordata usa sempre
    // l'intercept più recente.
    val currentIntercept = rememberUpdatedState(intercept)
    GestFullScreenDialog(onClose, false) {
        val c = GestTheme.colors
        val ctx = LocalContext.current
        // Finestre aggiuntive aperte dalla pagina: restano dentro l'app,
        // in una cornice a parte, invece di uscire all'esterno.
        val popups = remember { mutableStateListOf<WebView>() }
        // A plain one-slot array rather than state, so storing the main WebView does not trigger
        // recomposition. It is filled once by the AndroidView factory and read by the back handler
        // and on dispose.
        val webViewHolder = remember { arrayOfNulls<WebView>(1) }
        fun closePopup(wv: WebView) {
            popups.remove(wv)
            wv.destroy()   // la WebView va distrutta, non solo nascosta
        }
        // The factory is remembered once. It reads the intercept through the state holder and adds
        // popups to the remembered list, so rebuilding it is never needed.
        val factory = remember {
            WebFactory(
                context = ctx,
                decide = { u -> webNavDecision(u, currentIntercept.value) },
                onPopup = { wv -> popups.add(wv) },
                onClosePopup = { wv -> closePopup(wv) },
            )
        }
        // Indietro: chiude prima l'ultima finestra aperta, poi torna indietro
        // nella pagina, infine chiude il pannello.
        val handleBack: () -> Unit = remember(webViewHolder, onClose) {
            {
                // A missing main WebView counts as unable to go back, so with no popups the sheet
                // closes.
                when (webBackAction(popups.size, webViewHolder[0]?.canGoBack() == true)) {
                    // Popups are appended in opening order, so the last one is the topmost frame
                    // and the newest window.
                    WebBack.ClosePopup -> popups.lastOrNull()?.let { closePopup(it) }
                    WebBack.GoBack -> webViewHolder[0]?.goBack()
                    WebBack.CloseSheet -> onClose()
                }
            }
        }
        // handleBack is rebuilt only when onClose changes, which keeps the back gesture calling
        // the current onClose.
        BackHandler(onBack = handleBack)
        // The Unit key means this runs once, when the sheet leaves composition. Every popup and
        // the main page are destroyed there, not just detached.
        DisposableEffect(Unit) {
            onDispose {
                popups.forEach { it.destroy() }
                webViewHolder[0]?.destroy()
            }
        }
        Column(
            Modifier.fillMaxSize().background(c.background).statusBarsPadding().navigationBarsPadding(),
        ) {
            // Barra superiore: "Chiudi" a sinistra, titolo centrato; un
            // "Chiudi" invisibile (colore dello sfondo) a destra bilancia la
            // riga e tiene il titolo al centro.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    "Chiudi",
                    color = c.ink,
                    style = GestType.body,
                    modifier = Modifier
                        .clickable(onClick = onClose)
                        .testTag("web-close"),
                )
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = c.textPrimary,
                    style = GestType.headline,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text("Chiudi", color = c.background, style = GestType.body)
            }
            // Frames are drawn after the main page and in list order, so each new window covers
            // the previous ones.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                AndroidView(
                    factory = {
                        factory.make().also { wv ->
                            webViewHolder[0] = wv
                            // The factory runs only when the view is created, so a later change of
                            // url does not reload the page.
                            wv.loadUrl(url)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                // Cornice per ogni finestra aperta dalla pagina, sopra la
                // pagina principale, con il proprio "Chiudi finestra".
                popups.forEach { pw: WebView ->
                    key(pw) {
                        // The opaque background hides the main page and older windows underneath
                        // this frame.
                        Column(
                            Modifier.fillMaxSize().background(c.background),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Row(
                                Modifier.fillMaxWidth()
                                    .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm),
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.Start,
                            ) {
                                // The weighted spacer pushes "Chiudi finestra" to the right edge.
                                Box(Modifier.weight(1f))
                                Text(
                                    "Chiudi finestra",
                                    color = c.ink,
                                    style = GestType.body,
                                    modifier = Modifier
                                        .clickable { closePopup(pw) }
                                        .testTag("web-close-window"),
                                )
                            }
                            // La stessa WebView della finestra, riusata così com'è.
                            AndroidView(
                                factory = { pw },
                                modifier = Modifier.weight(1f).fillMaxWidth(),
                            )
                        }
                    }
                }
            }
        }
    }
}
