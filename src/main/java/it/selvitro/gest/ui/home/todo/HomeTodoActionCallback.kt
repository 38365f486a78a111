package it.selvitro.gest.ui.home.todo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import it.selvitro.gest.data.GestApi
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument function object that binds these values so a click runs onPostponeClicked with them.
 */
internal class HomeTodoActionCallback(val action: HomeTodoAction, val postponed: SnapshotStateMap<String, String>, val scope: CoroutineScope, val postpone: MutableState<HomeTodoAction.PostponeToDate?>, val api: GestApi) : Function0<Unit> {
  public override fun invoke(): Unit = onPostponeClicked(action, postponed, scope, postpone, api)
}
