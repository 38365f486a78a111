/*
 * Binds an action, the postponed map, a scope, the postpone state and the api so that a later call
 * with an Instant runs onDateSelected with them.
 */
package it.selvitro.gest.ui.home.todo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import it.selvitro.gest.data.GestApi
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

internal class HomeTodoDateSelectedCallback(val action: HomeTodoAction, val postponed: SnapshotStateMap<String, String>, val scope: CoroutineScope, val postpone: MutableState<HomeTodoAction.PostponeToDate?>, val api: GestApi) : Function1<Instant?, Unit> {
  /**
   * A null date is forwarded to onDateSelected unchanged.
   */
  public override fun invoke(date: Instant?): Unit = onDateSelected(action, postponed, scope, postpone, api, date)
}
