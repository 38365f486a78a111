/*
 * Awaits an immediate refresh, then clears the direct target; a thrown failure leaves it set.
 */
package it.selvitro.gest.ui.channels

import androidx.compose.runtime.MutableState

internal suspend fun refreshDirectTarget(vm: ChannelsViewModel, direct: MutableState<DirectTarget?>) {
    vm.refreshNow()
    direct.value = null
}
