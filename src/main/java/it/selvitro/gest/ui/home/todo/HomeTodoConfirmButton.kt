package it.selvitro.gest.ui.home.todo

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.ui.home.HomeViewModel
import it.selvitro.gest.ui.theme.GestColors
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun HomeTodoConfirmButton(
  scope: CoroutineScope,
  api: GestApi,
  vm: HomeViewModel,
  b: BookingRowDTO,
  confirmAsk: MutableState<BookingRowDTO?>,
  working: MutableState<String?>,
  errorText: MutableState<String?>,
  c: GestColors
) {
  TextButton(
    onClick = {
      confirmAsk.value = null
      bookingAction(scope, api, vm, working, errorText, b, true)
    },
    modifier = Modifier.testTag("home-todo-confirm-yes")
  ) {
    // A null guestName makes the text read "Conferma la prenotazione".
    Text("Conferma ${b.guestName ?: "la prenotazione"}", color = c.ink)
  }
}
