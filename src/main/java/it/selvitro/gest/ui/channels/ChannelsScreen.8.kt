package it.selvitro.gest.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import it.selvitro.gest.ui.channels.direct.NativeChannelConnect
import it.selvitro.gest.ui.channels.direct.NativeOTA
import it.selvitro.gest.ui.components.GestFullScreenDialog
import it.selvitro.gest.ui.components.platformLabel
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

@Composable
private fun DirectConnectSheet(target: DirectTarget, vm: ChannelsViewModel, onDismiss: () -> Unit, onLinked: () -> Unit) {
    val c = GestTheme.colors
    // A null intro means this sheet is repairing a saved link that is not a calendar, so both the
    // title and the body text switch to the repair wording.
    val hasIntro = target.intro != null
    GestFullScreenDialog(
        onDismiss = onDismiss,
    ) {
        // The background comes before the bar paddings so it fills behind the status and
        // navigation bars while the content stays clear of them.
        Column(
            Modifier.fillMaxSize().background(c.background).statusBarsPadding().navigationBarsPadding()
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Chiudi", style = GestType.body, color = c.ink,
                    modifier = Modifier.clickable(onClick = onDismiss).testTag("native-fix-close")
                )
                // The title takes all remaining width, so the close text keeps its natural size on
                // the left.
                Text(
                    text = if (hasIntro) "Collegamento diretto" else "Correggi il collegamento",
                    style = GestType.headline, color = c.textPrimary,
                    modifier = Modifier.weight(1f).padding(start = GestSpacing.lg)
                )
            }
            // Scroll is applied before padding, so the padding scrolls with the content instead of
            // staying fixed around the viewport.
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(GestSpacing.xl),
                verticalArrangement = Arrangement.spacedBy(GestSpacing.xl)
            ) {
                Text(target.propertyTitle, style = GestType.title3, color = c.textPrimary)
                val platform = platformLabel(target.platform)
                Text(
                    text = target.intro
                        ?: ("Il link salvato per $platform non è un calendario, quindi risincronizzare non serve. Collega $platform direttamente: prenotazioni e calendario arrivano da soli."),
                    style = GestType.callout, color = c.textSecondary
                )
                // The platform preselected here comes from the target, so the sheet opens on the
                // channel being fixed.
                NativeChannelConnect(
                    propertyId = target.propertyId,
                    status = vm.nativeStatus(target.propertyId),
                    client = vm.nativeClient,
                    defaultPlatform = NativeOTA.fromPlatform(target.platform),
                    // The linked platform is ignored; the caller only needs to know a link happened.
                    onLinked = { onLinked() },
                )
            }
        }
    }
}
