/*
 * Shows a bottom sheet that carries out one Home to-do action: resyncing a channel, scheduling a
 * cleaning, or assigning one. The remembered state for assignee, cost, progress, message and
 * failure is shared between perform() and the row composables, which get the raw MutableState
 * holders so they can write it. Tapping the verb in the header runs perform() in the composition's
 * coroutine scope. On success it calls onDone, then either shows an outcome message (resync) or
 * hides the sheet and dismisses it (cleanings). FormSection, FormField, LabeledRow and Footer
 * supply the shared form layout.
 */
package it.selvitro.gest.ui.home.todo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.api.channels
import it.selvitro.gest.data.api.requestChannelSync
import it.selvitro.gest.data.api.createCleaningTask
import it.selvitro.gest.data.api.assignCleaningTask
import it.selvitro.gest.data.model.CreateCleaningBody
import it.selvitro.gest.ui.home.platformDisplayName
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Esegue davvero l'azione dentro il TO DO di Home. Al successo chiede alla Home
 * di ricaricare (il task sparisce); la risincronizzazione mostra un breve esito,
 * le pulizie chiudono il foglio.
 */
@Composable
fun HomeTodoActionSheet(
    action: HomeTodoAction,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = GestTheme.colors
    val api = GestAppGraph.api
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded makes the sheet open straight to full height and hide without stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The holder itself is kept, not just the delegated var, so that the row composables receive
    // the same state object that perform() reads.
    val assigneeState = remember { mutableStateOf("") }
    var assignee by assigneeState
    val costState = remember { mutableStateOf("") }
    var costText by costState
    // True only while perform() runs; the header uses it to grey out the verb, show an ellipsis
    // and ignore taps.
    var working by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val failedState = remember { mutableStateOf(false) }
    var failed by failedState

    // onDismiss runs in invokeOnCompletion, after the hide animation, so the caller is notified
    // even if hide() is cancelled or throws.
    fun close() {
        scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
    }

    fun perform(): Job = scope.launch {
        working = true
        try {
            when (val k = action.kind) {
                is TodoKind.Resync -> {
                    // Loads the full channel list and takes the first one whose propertyId matches
                    // and whose platform matches ignoring case, so "Airbnb" and "airbnb" are the
                    // same channel.
                    val channels = api.channels().channels
                    val match = channels.firstOrNull {
                        it.propertyId == k.propertyId &&
                            it.platform.equals(k.platform, ignoreCase = true)
                    }
                    if (match != null) {
                        // If requestChannelSync throws, the catch below sets failed and the error
                        // message, and onDone is not called.
                        api.requestChannelSync(match.id)
                        failed = false
                        message = "Sincronizzazione avviata. L'avviso sparisce appena il calendario risponde."
                        // The sheet stays open so the success message stays visible; only the
                        // cleaning branches close it.
                        onDone()
                    } else {
                        failed = true
                        message = "Canale non trovato: aprilo dalla sezione Canali."
                    }
                }
                is TodoKind.ScheduleCleaning -> {
                    // A blank assignee such as "  " trims to empty and is sent as null.
                    val body = CreateCleaningBody(
                        propertyId = k.propertyId,
                        scheduledDate = k.date,
                        assignee = assignee.trim().ifEmpty { null },
                        cost = cleaningCost(costText),
                    )
                    api.createCleaningTask(body)
                    // onDone is called before close(), so Home starts reloading while the sheet is
                    // still animating away.
                    onDone()
                    close()
                }
                is TodoKind.AssignCleaning -> {
                    // canPerform has already required a non-blank assignee before the tap, so the
                    // trimmed name is not empty here.
                    api.assignCleaningTask(k.taskId, assignee.trim())
                    onDone()
                    close()
                }
                else -> Unit
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed = true
            // Only an ApiError's own message is shown; any other exception, or an ApiError with a
            // null message, gets the generic text.
            message = (e as? ApiError)?.message ?: "Operazione non riuscita."
        } finally {
            // Runs on success, error and cancellation alike, so the verb never stays stuck on the
            // ellipsis.
            working = false
        }
    }

    // Only assigning needs input before it can run; the other kinds can always be performed.
    val canPerform = when (action.kind) {
        is TodoKind.AssignCleaning -> assignee.isNotBlank()
        else -> true
    }

    // A swipe or scrim tap calls onDismiss directly, without going through close().
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = GestSpacing.lg, end = GestSpacing.lg, bottom = GestSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
        ) {
            // Barra: a sinistra Chiudi, al centro il nome dell'azione, a destra il verbo.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Chiudi",
                    style = GestType.body,
                    color = colors.ink,
                    modifier = Modifier.clickable { close() },
                )
                Text(
                    action.button,
                    style = GestType.headline,
                    color = colors.textPrimary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
                // While working, both the label and the enabled flag change, so the same action
                // cannot be launched twice during one request.
                Text(
                    if (working) "…" else action.button,
                    style = GestType.bodySemibold,
                    color = if (!working && canPerform) colors.ink else colors.textTertiary,
                    modifier = Modifier
                        .clickable(enabled = !working && canPerform) { perform() }
                        .testTag("home-todo-perform"),
                )
            }

            // The form body follows the action kind, and any other kind shows no form at all.
            when (val k = action.kind) {
                is TodoKind.Resync -> {
                    FormSection { ResyncRows(k) }
                    Footer(
                        "Finché il calendario non si aggiorna, una prenotazione arrivata su " +
                            "${platformDisplayName(k.platform)} può non bloccare le date sugli altri canali. " +
                            "Se dopo la nuova sincronizzazione l'errore resta, il link iCal del canale va ricontrollato nella sezione Canali."
                    )
                }
                is TodoKind.ScheduleCleaning -> {
                    FormSection { ScheduleCleaningRows(k, assigneeState, costState) }
                    Footer("Il costo, se lo indichi, entra nella contabilità della prenotazione.")
                }
                is TodoKind.AssignCleaning -> {
                    FormSection { AssignCleaningRows(k, assigneeState) }
                }
                else -> Unit
            }

            // Appears only after perform() sets a message, and stays for the rest of the sheet's
            // life. failedState is passed through, so the text can follow a later change of
            // outcome.
            message?.let { msg ->
                FormSection { OutcomeMessageText(msg, failedState) }
            }
        }
    }
}

// Riquadro con sfondo rialzato e bordo sottile che raccoglie le righe di un form.
@Composable
private fun FormSection(content: @Composable () -> Unit) {
    val colors = GestTheme.colors
    // The same 12.dp shape is used for the background and the border, so the fill and the outline
    // follow the same rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaceRaised, RoundedCornerShape(12.dp))
            .border(GestBorder.hairline, colors.border, RoundedCornerShape(12.dp)),
        content = { content() },
    )
}

@Composable
internal fun FormField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    testTag: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    val colors = GestTheme.colors
    val textStyle = GestType.body.copy(color = colors.textPrimary)
    // The field is single-line and fills the width with a minimum height of 44.dp. The padding
    // sits inside the test tag, so tests find the whole padded area.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = textStyle,
        cursorBrush = SolidColor(colors.ink),
        keyboardOptions = keyboardOptions,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(horizontal = GestSpacing.lg, vertical = 12.dp)
            .testTag(testTag),
        decorationBox = { inner ->
            Box {
                // The placeholder is drawn only while the value is empty. It comes before inner()
                // in the same Box, so the cursor draws on top of it.
                if (value.isEmpty()) {
                    Text(placeholder, style = GestType.body, color = colors.textTertiary)
                }
                inner()
            }
        },
    )
}

// Coppia etichetta / valore dentro al riquadro.
@Composable
internal fun LabeledRow(label: String, value: String) {
    val colors = GestTheme.colors
    // The label takes all the width the value leaves free through weight(1f), so the value sits
    // right-aligned at its natural width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = GestSpacing.lg, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = GestType.body, color = colors.textPrimary, modifier = Modifier.weight(1f))
        Text(value, style = GestType.body, color = colors.textSecondary, textAlign = TextAlign.End)
    }
}

// Testo sotto un riquadro: indentato, piccolo, grigio, dentro la colonna del foglio.
@Composable
private fun Footer(text: String) {
    val colors = GestTheme.colors
    // The small side padding keeps the footnote just inside the edges of the FormSection above it.
    Text(
        text,
        style = GestType.footnote,
        color = colors.textSecondary,
        modifier = Modifier.padding(horizontal = GestSpacing.sm),
    )
}
