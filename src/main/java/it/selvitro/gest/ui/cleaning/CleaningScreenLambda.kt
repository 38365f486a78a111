/*
 * Bundles the cleaning screen's coroutine scope, view model, completion callback and several
 * nullable UI state holders into one no-argument function object, so a single value can be passed
 * as the callback; invoking it hands every captured value, in constructor order, to
 * cleaningScreenAction.
 */
package it.selvitro.gest.ui.cleaning

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class CleaningScreenLambda(
    private val scope: CoroutineScope,
    private val showSheet: MutableState<Boolean?>,
    private val selectedDay: MutableState<String?>,
    private val vm: CleaningViewModel,
    private val onDone: () -> Unit,
    private val expanded: MutableState<String?>,
    private val loading: MutableState<Boolean?>,
    private val pending: MutableState<Boolean?>,
    private val sheetOpen: MutableState<Boolean?>,
) : Function0<Unit> {
    override fun invoke() {
        // The body of this action lives in CleaningScreen.kt
        cleaningScreenAction(scope, showSheet, selectedDay, vm, onDone, expanded, loading, pending, sheetOpen)
    }
}
