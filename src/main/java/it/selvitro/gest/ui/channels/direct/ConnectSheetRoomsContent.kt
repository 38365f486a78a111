/*
 * Renders the room-choice step of the native connect sheet as one clickable row per room. A click
 * hands the shared machine state to connectSheetGo together with a transition that applies
 * chooseRoom for the picked room, along with the client, scope and onLinked callback.
 */
package it.selvitro.gest.ui.channels.direct

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import it.selvitro.gest.ui.theme.GestColors
import kotlinx.coroutines.CoroutineScope

/** Room picker — one [ChoiceRow] per room; picking one advances the machine with that room. */
internal class ConnectSheetRoomsContent(
    private val phase: NativePhase,
    private val machine: MutableState<NativeConnectMachine>,
    private val client: NativeChannelsClient,
    private val scope: CoroutineScope,
    private val onLinked: (NativeOTA) -> Unit,
    private val colors: GestColors,
) {
    /**
     * The phase must be NativePhase.ChooseRoom, or the cast throws ClassCastException. Each row's
     * click lambda is remembered per room and is rebuilt only when one of its keys changes.
     */
    @Composable
    operator fun invoke() {
        ((phase as NativePhase.ChooseRoom).rooms).forEach { room ->
            ChoiceRow(
                testTag = "native-room-${room.roomCode}",
                onClick = remember(machine, client, scope, onLinked, room) {
                    { machine.connectSheetGo(client, scope, onLinked) { it.chooseRoom(room) } }
                },
                content = { RoomChoiceContent(room, colors) },
            )
        }
    }
}
