/*
 * Renders a form sheet that links a property to a booking platform, either by importing an iCal
 * calendar or, when NativeOTA recognises the chosen platform, by a direct connection handed back
 * to the caller. The selected property, the platform and both URLs live in local Compose state,
 * seeded once from the preset and the view model's property list. Saving trims the URLs, calls
 * vm.connect in a coroutine and closes the sheet only when that call reports success. The direct
 * path does not save anything: it passes the property id and NativeOTA to onDirectConnect.
 */
package it.selvitro.gest.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.ChannelPlatform
import it.selvitro.gest.ui.channels.direct.FilledButton
import it.selvitro.gest.ui.channels.direct.NativeOTA
import it.selvitro.gest.ui.components.GestFormField
import it.selvitro.gest.ui.components.GestFormFooter
import it.selvitro.gest.ui.components.GestFormError
import it.selvitro.gest.ui.components.GestFormHeader
import it.selvitro.gest.ui.components.GestFormPickerRow
import it.selvitro.gest.ui.components.GestFormSection
import it.selvitro.gest.ui.components.GestFormSheet
import it.selvitro.gest.ui.components.platformLabel
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import kotlinx.coroutines.launch

@Composable
fun ConnectChannelSheet(
    vm: ChannelsViewModel,
    preset: ConnectPreset,
    onDismiss: () -> Unit,
    onDirectConnect: (String, NativeOTA) -> Unit,
) {
    val colors = GestTheme.colors
    // The preset's property wins, then the first loaded property, otherwise null. Because the
    // value is remembered, properties that load later do not reseed it. While it is null, onSave
    // returns without connecting.
    var propertyId by remember { mutableStateOf(preset.propertyId ?: vm.properties.firstOrNull()?.id) }
    // A preset platform that matches an entry's raw value selects that entry. A preset value with
    // no match, such as an unknown raw string, falls back to Other. No preset at all defaults to
    // Airbnb.
    var platform by remember {
        mutableStateOf(
            ChannelPlatform.entries.firstOrNull { it.raw == preset.platform }
                ?: if (preset.platform != null) ChannelPlatform.Other else ChannelPlatform.Airbnb
        )
    }
    // Missing preset URLs start as empty strings. This keeps the https warnings below hidden until
    // the user types.
    var icalUrl by remember { mutableStateOf(preset.icalImportUrl ?: "") }
    var externalListingUrl by remember { mutableStateOf(preset.externalListingUrl ?: "") }
    val scope = rememberCoroutineScope()

    // The key Unit makes this run once, when the sheet enters composition. That way an error left
    // over from an earlier attempt is not shown on reopening.
    LaunchedEffect(Unit) { vm.clearConnectError() }

    GestFormSheet(
        title = "Collega canale",
        saveLabel = "Collega",
        canSave = connectCanSubmit(vm.isConnecting, propertyId, icalUrl, externalListingUrl),
        isSaving = vm.isConnecting,
        onDismiss = onDismiss,
        onSave = {
            val pid = propertyId ?: return@GestFormSheet
            scope.launch {
                // Trimming happens only at submit time. The fields keep the raw text, so the https
                // checks further down judge the untrimmed input.
                val trimmedIcal = icalUrl.trim()
                val trimmedListing = externalListingUrl.trim()
                // A listing URL that is blank after trimming is sent as null. The trimmed iCal
                // text is always sent as a string.
                val didConnect = vm.connect(pid, platform, trimmedIcal, trimmedListing.takeIf { it.isNotEmpty() })
                // On failure the sheet stays open, so vm.connectErrorMessage can be shown under
                // the iCal field.
                if (didConnect) onDismiss()
            }
        },
        saveTestTag = "connect-channel-submit-button",
    ) {
        GestFormHeader("Struttura")
        GestFormSection {
            if (vm.properties.isNotEmpty()) {
                // This falls back to the generic label when propertyId matches none of the loaded
                // properties.
                val name = vm.properties.firstOrNull { it.id == propertyId }?.title ?: "Struttura"
                val propOptions = vm.properties.map { it.id to it.title }
                GestFormPickerRow(label = null, value = name, options = propOptions,
                    testTag = "connect-channel-property", onSelect = { propertyId = it })
            } else {
                // With no properties, the text tells a load failure apart from a genuinely empty
                // list. No picker is offered in either case.
                Text(
                    if (vm.propertiesLoadFailed) "Impossibile caricare le strutture. Chiudi il foglio e riprova dalla schermata Canali."
                    else "Nessuna struttura disponibile. Collega prima una struttura nella sezione Strutture.",
                    style = GestType.body, color = colors.textSecondary, modifier = Modifier.padding(GestSpacing.lg),
                )
            }
        }

        GestFormHeader("Piattaforma")
        GestFormSection {
            // The row scrolls sideways so that every ChannelPlatform entry stays reachable on
            // narrow screens.
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(GestSpacing.md),
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                verticalAlignment = Alignment.Top
            ) {
                // There is one chip per enum entry. The selected chip gets the navy fill, a gold
                // edge and white text.
                for (p in ChannelPlatform.entries) {
                    val selected = p == platform
                    Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(if (selected) GestColor.navyDepthStart else colors.surfaceRaised)
                            .then(if (selected) Modifier.border(GestBorder.hairline, colors.goldEdge, CircleShape)
                                  else Modifier.border(GestBorder.hairline, colors.border, CircleShape))
                            .clickable { platform = p; vm.clearConnectError() }
                            .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md)
                            .testTag("connect-platform-${p.raw}"),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The colour dot is keyed by the platform's raw value, the same key used
                        // for the label and the test tag.
                        Box(Modifier.size(9.dp).background(GestColor.platform(p.raw), CircleShape))
                        Text(platformLabel(p.raw), style = GestType.footnoteMedium,
                            color = if (selected) Color.White else colors.textPrimary)
                    }
                }
            }
        }

        // Collegamento diretto consigliato, subito sotto "Piattaforma", quando la piattaforma lo supporta.
        val ota = NativeOTA.fromPlatform(platform.raw)
        // A local copy of the delegated var lets the null check smart-cast pid, so the button
        // lambda below receives a non-null id.
        val pid = propertyId
        // The recommended block appears only when the platform maps to a NativeOTA and a property
        // is chosen.
        if (ota != null && pid != null) {
            GestFormHeader("Consigliato")
            GestFormSection {
                Column(
                    modifier = Modifier.padding(GestSpacing.lg),
                    verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "Per ${ota.title} la scelta migliore è il collegamento diretto: prenotazioni, ospiti e calendario arrivano da soli, senza link da copiare. Il calendario iCal porta solo le date occupate.",
                        style = GestType.footnote,
                        color = colors.textPrimary
                    )
                    FilledButton(label = "Collega ${ota.title} direttamente", tag = "connect-channel-direct") {
                        // The sheet does not dismiss itself here; the caller decides what happens
                        // next.
                        onDirectConnect(pid, ota)
                    }
                }
            }
        }

        // The header becomes "Oppure" when the direct option above is offered.
        GestFormHeader(if (ota == null) "URL iCal" else "Oppure: URL iCal")
        GestFormSection {
            // Every edit clears the view model's error, so a stale server message disappears as
            // soon as the URL changes.
            GestFormField(value = icalUrl, onValueChange = { icalUrl = it; vm.clearConnectError() },
                placeholder = "https://www.airbnb.it/calendar/ical/...",
                testTag = "connect-channel-ical-field",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
                singleLine = false, maxLines = 3)
        }
        // A server error takes precedence over the https warning, which takes precedence over the
        // help text. Only one footer is shown at a time.
        val connectError = vm.connectErrorMessage
        if (connectError != null) {
            GestFormError(connectError)
        } else if (icalUrl.isNotEmpty() && !isLikelyHttpsUrl(icalUrl)) {
            GestFormFooter("Deve essere un indirizzo che comincia con https://", color = GestColor.statusCancelled)
        } else {
            GestFormFooter("L'indirizzo di esportazione del calendario, non quello dell'annuncio (su Airbnb: Calendario › Disponibilità › Collega i calendari › Esporta; su Booking: Extranet › Tariffe e disponibilità › Sincronizza calendari › Esporta).")
        }

        GestFormHeader("URL annuncio (facoltativo)")
        GestFormSection {
            // Unlike the iCal field, editing this field leaves the view model's connect error
            // untouched.
            GestFormField(value = externalListingUrl, onValueChange = { externalListingUrl = it },
                placeholder = "https://www.airbnb.it/rooms/... (facoltativo)",
                testTag = "connect-channel-listing-field",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
                singleLine = false, maxLines = 3)
        }
        // This is the same isLikelyHttpsUrl warning as for the iCal field. It stays hidden while
        // the field is empty, since this URL is optional.
        if (externalListingUrl.isNotEmpty() && !isLikelyHttpsUrl(externalListingUrl)) {
            GestFormFooter("Deve essere un indirizzo che comincia con https://", color = GestColor.statusCancelled)
        } else {
            GestFormFooter("Serve solo per importare valutazione e recensioni dall'annuncio pubblicato sulla piattaforma.")
        }
    }
}
