/*
 * Draws the listing step of the connect sheet. Each listing becomes a tappable row with a photo, a
 * title and an optional city. A tap advances the shared machine state through connectSheetGo,
 * which also gets the client, scope and onLinked callback.
 */
package it.selvitro.gest.ui.channels.direct

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.components.GestAsyncPhoto
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestType
import kotlinx.coroutines.CoroutineScope

/** Listing picker: one row per listing; picking one passes its id to the connect machine. */
@Composable
internal fun ListingChoices(
    phase: NativePhase,
    machine: MutableState<NativeConnectMachine>,
    client: NativeChannelsClient,
    scope: CoroutineScope,
    onLinked: (NativeOTA) -> Unit,
    colors: GestColors,
) {
    // Only call this while the phase is ChooseListing, because any other phase throws
    // ClassCastException here.
    val listings = (phase as NativePhase.ChooseListing).listings
    listings.forEach { l ->
        ChoiceRow(
            testTag = "native-listing-${l.id}",
            onClick = { machine.connectSheetGo(client, scope, onLinked) { it.chooseListing(l.id) } },
        ) {
            // The thumbnail is a fixed 64 by 48 dp slot clipped to badge-radius corners, so a
            // photo of any size takes the same space.
            GestAsyncPhoto(
                url = l.photoUrl,
                modifier = Modifier
                    .size(width = 64.dp, height = 48.dp)
                    .clip(RoundedCornerShape(GestRadius.badge)),
            )
            Column(Modifier.weight(1f)) {
                Text(l.title, color = colors.textPrimary, maxLines = 2, style = GestType.bodyMedium)
                // A null or empty city shows no second line rather than a blank one.
                l.city?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = colors.textSecondary, style = GestType.footnote)
                }
            }
        }
    }
}
