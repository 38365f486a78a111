package it.selvitro.gest.ui.today

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.ui.home.todayRome
import it.selvitro.gest.ui.stay.StayTimeline

@Composable
fun TodayScreen(
    backDateIso: String?,
    onBack: () -> Unit,
    onOpenBooking: (String) -> Unit,
) {
    // Con una data esplicita il ViewModel ha una chiave separata da
    // quella di "oggi"; senza data (o se non leggibile) si usa oggi.
    val vmKey = "today-${backDateIso ?: "oggi"}"
    // The factory runs only when no ViewModel exists for this key, so the day is fixed at
    // creation; a date parseDay cannot read falls back to today.
    val model: TodayViewModel = viewModel(key = vmKey) {
        val day = backDateIso?.let { StayTimeline.parseDay(it) } ?: todayRome()
        TodayViewModel(GestAppGraph.api, day)
    }
    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.start() }

    // Il dossier si apre al posto della lista, nello stesso schermo.
    // Selezione e sheet documenti sono salvati con rememberSaveable.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    var documentsId by rememberSaveable { mutableStateOf<String?>(null) }

    // id memorizzato → riga viva (arrivi/partenze/in casa/prossimi).
    val stay = selectedId?.let { id ->
        model.today?.let { t ->
            stayRows(t.arrivals, t.departures, t.inHouse, t.upcoming)
        }?.find { it.first.id == id }
    }

    // If today's data is not loaded yet or the id is no longer among the rows, the list shows but
    // selectedId is kept, so the dossier returns once the row reappears.
    if (stay != null) {
        // Il back chiude il dossier e torna alla lista. `key(id)`:
        // cambiare ospite ri-crea il dossier invece di riusarne lo stato.
        BackHandler { selectedId = null }
        key(stay.first.id) {
            TodayDossier(
                model = model,
                row = stay.first,
                kind = stay.second,
                onClose = { selectedId = null },
                onOpenBooking = onOpenBooking,
                onOpenDocuments = { dto -> documentsId = dto.id },
            )
        }
    } else {
        TodayList(model, onBack) { dto -> selectedId = dto.id }
    }

    // Sheet documenti dell'ospite scelto dal dossier.
    val docsRow = documentsId?.let { id ->
        model.today?.let { t ->
            stayRows(t.arrivals, t.departures, t.inHouse, t.upcoming)
        }?.find { it.first.id == id }?.first
    }
    // Same lookup as the dossier: an id missing from the rows hides the sheet without clearing
    // documentsId.
    if (docsRow != null) {
        GuestDocumentsSheet(
            docsRow.id,
            stayGuestName(
                docsRow,
                model.autosave.ops[docsRow.id],
                model.today?.channel?.get(docsRow.id),
            ),
            { model.documentsChanged(docsRow.id) },
            { documentsId = null },
        )
    }
}

/**
 * Aggregato stay-oriented della cronologia di giornata: arrivi, partenze,
 * "in casa" e al massimo cinque upcoming, ciascuno col suo [StayKind].
 */
fun stayRows(
    arrivals: List<BookingRowDTO>,
    departures: List<BookingRowDTO>,
    inHouse: List<BookingRowDTO>,
    upcoming: List<BookingRowDTO>,
): List<Pair<BookingRowDTO, StayKind>> =
    (
        arrivals.map { it to StayKind.Arrival } +
            departures.map { it to StayKind.Departure } +
            inHouse.map { it to StayKind.InHouse }
        ) + upcoming.take(5).map { it to StayKind.Upcoming }
