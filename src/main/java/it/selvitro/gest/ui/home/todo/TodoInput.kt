package it.selvitro.gest.ui.home.todo

import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.data.model.CleaningTaskDTO
import it.selvitro.gest.data.model.ConversationRowDTO
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.data.model.TodayDTO
import it.selvitro.gest.data.model.TodoDTO

/** Input della derivazione TODO. */
data class TodoInput(
  val listings: List<PropertyDTO>,
  val todayDetail: TodayDTO?,
  val todayCleanings: List<CleaningTaskDTO>?,
  val pendingBookings: List<BookingRowDTO>,
  val overviewPending: Int,
  val conversations: List<ConversationRowDTO>,
  val todo: TodoDTO?
)
