/*
 * Passes a matched Airbnb return to the connect machine through connectSheetGo, the same path the
 * other sheet actions use.
 */
package it.selvitro.gest.ui.channels.direct

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun connectSheetAirbnbReturned(
    ar: AirbnbReturn,
    machine: MutableState<NativeConnectMachine>,
    client: NativeChannelsClient,
    scope: CoroutineScope,
    onLinked: (NativeOTA) -> Unit,
) {
    // Passes the Airbnb return to the machine through connectSheetGo, the same path listing picks
    // use.
    machine.connectSheetGo(client, scope, onLinked) { it.airbnbReturned(ar) }
}
