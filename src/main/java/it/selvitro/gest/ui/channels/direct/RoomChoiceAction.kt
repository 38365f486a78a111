/*
 * Wraps one room choice and its dependencies as a () -> Unit, so invoking the object runs
 * roomChoiceAction with those captured values.
 */
package it.selvitro.gest.ui.channels.direct

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class RoomChoiceAction(
    private val choice: NativeRoomChoice,
    private val machine: MutableState<NativeConnectMachine>,
    private val client: NativeChannelsClient,
    private val scope: CoroutineScope,
    private val onLinked: (NativeOTA) -> Unit,
) : () -> Unit {
    override fun invoke() {
        roomChoiceAction(choice, machine, client, scope, onLinked)
    }
}
