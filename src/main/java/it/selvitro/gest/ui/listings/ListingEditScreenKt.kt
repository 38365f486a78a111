package it.selvitro.gest.ui.listings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.components.GestSectionHeader
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * Every edit goes through update with a transform of the latest form f, so each change applies to
 * the current state rather than to the form captured at composition.
 */
@Composable
private fun AdvancedSections(form: ListingForm, update: ((ListingForm) -> ListingForm) -> Unit) {
    val colors = GestTheme.colors

    // Replaces the season with the same id by its transformed copy.
    fun setSeason(season: SeasonForm, transform: SeasonForm.() -> SeasonForm) =
        update { f ->
            f.copy(seasons = f.seasons.map { if (it.id == season.id) season.transform() else it })
        }

    CollapsibleCard("Prezzi avanzati") {
        PriceRow(
            "Cauzione",
            form.securityDepositText,
            "listing-edit-security-deposit-field",
        ) { v -> update { f -> f.copy(securityDepositText = v) } }
        Divider()
        PriceRow(
            "Check-in tardivo",
            form.lateCheckinFeeText,
            "listing-edit-late-checkin-fee-field",
        ) { v -> update { f -> f.copy(lateCheckinFeeText = v) } }
        Divider()
        PercentRow(
            "Sconto settimanale",
            form.weeklyDiscountText,
            "listing-edit-weekly-discount-field",
        ) { v -> update { f -> f.copy(weeklyDiscountText = v) } }
        Divider()
        PercentRow(
            "Sconto mensile",
            form.monthlyDiscountText,
            "listing-edit-monthly-discount-field",
        ) { v -> update { f -> f.copy(monthlyDiscountText = v) } }

        GestSectionHeader("Tariffe stagionali", modifier = Modifier.padding(top = GestSpacing.md))
        Note(
            "Periodi nel formato MM-GG (es. 06-15), validi ogni anno; un periodo può " +
                "scavalcare l'anno (11-01 → 03-31). Le stagioni senza prezzo non vengono salvate.",
        )
        form.seasons.forEach { season ->
            Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
                PriceRow(
                    seasonLabel(season.name),
                    season.priceText,
                    "listing-edit-season-${season.name}-price",
                ) { v -> setSeason(season) { copy(priceText = v) } }
                season.periods.forEach { period ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MonthDayField(period.from, "Dal giorno") { v ->
                            setSeason(season) {
                                copy(
                                    periods =
                                        periods.map {
                                            // Periods are matched by id rather than by dates, so
                                            // two periods with identical from and to values are
                                            // still edited independently.
                                            if (it.id == period.id) {
                                                it.copy(from = v)
                                            } else {
                                                it
                                            }
                                        },
                                )
                            }
                        }
                        Text("→", color = colors.textSecondary, style = GestType.body)
                        MonthDayField(period.to, "Al giorno") { v ->
                            setSeason(season) {
                                copy(
                                    periods =
                                        periods.map {
                                            if (it.id == period.id) {
                                                it.copy(to = v)
                                            } else {
                                                it
                                            }
                                        },
                                )
                            }
                        }
                        // The remove icon appears only when a season has two or more periods, so
                        // removing through this row never leaves a season with zero periods.
                        if (season.periods.size > 1) {
                            Icon(
                                imageVector = Icons.Outlined.Close,
                                contentDescription = "Rimuovi periodo",
                                modifier =
                                    Modifier
                                        .size(28.dp)
                                        .clip(CircleShape)
                                        .clickable {
                                            setSeason(season) {
                                                copy(periods = periods.filter { it.id != period.id })
                                            }
                                        }.padding(5.dp),
                                tint = colors.textSecondary,
                            )
                        }
                    }
                }
                PillButton("Aggiungi periodo") {
                    setSeason(season) {
                        // A new period starts as 01-01 → 01-31 in the MM-GG format, and newRowId
                        // gives it the id that later edits and removals match on.
                        copy(periods = periods + SeasonPeriodForm(newRowId(), "01-01", "01-31"))
                    }
                }
            }
        }
    }

    CollapsibleCard("Punti forti") {
        Note(
            "Fino a 4 punti mostrati in evidenza sull'annuncio. Le voci lasciate " +
                "vuote non vengono salvate.",
        )
        // Highlights are removed by id, so two blank highlights remain separate entries until one
        // is removed.
        form.highlights.forEach { highlight ->
            RemovableGroup(
                label = "Rimuovi punto forte",
                onRemove = {
                    update { f ->
                        f.copy(highlights = f.highlights.filter { it.id != highlight.id })
                    }
                },
            ) {
                HighlightFields(highlight, update)
            }
        }
        // The add button is hidden at four highlights, so this screen never adds a fifth; this
        // matches the limit stated in the note above.
        if (form.highlights.size < 4) {
            PillButton("Aggiungi punto forte") {
                update { f ->
                    f.copy(highlights = f.highlights + HighlightForm(newRowId(), "", ""))
                }
            }
        }
    }

    CollapsibleCard("Sicurezza") {
        (safetyOptions + form.extraSafetyOptions.map { it to it }).forEach { (value, label) ->
            val selected = value in form.safetySelected
            ToggleRow(label, selected) { on ->
                update { f ->
                    f.copy(
                        safetySelected =
                            if (on) {
                                // Toggling works by value, so built-in and extra options share one
                                // selection.
                                f.safetySelected + value
                            } else {
                                f.safetySelected - value
                            },
                    )
                }
            }
        }
    }

    CollapsibleCard("Disposizione letti") {
        // Sleeping rows are removed by id, so rows with the same name remain distinct.
        form.sleepingRows.forEach { row ->
            RemovableGroup(
                label = "Rimuovi stanza",
                onRemove = { update { f -> f.copy(sleepingRows = f.sleepingRows.filter { it.id != row.id }) } },
            ) {
                SleepingRowFields(row, update)
            }
        }
        PillButton("Aggiungi stanza") {
            update { f ->
                f.copy(
                    sleepingRows =
                        f.sleepingRows + SleepingRowForm(newRowId(), "Camera ${f.sleepingRows.size + 1}", ""),
                )
            }
        }
    }

    CollapsibleCard("Posizione") {
        LabeledField(
            "Indirizzo (via e numero)",
            form.addressStreet,
            "Via Roma 1",
        ) { v -> update { f -> f.copy(addressStreet = v) } }
        LabeledField(
            "Città",
            form.addressCity,
            "Positano",
        ) { v -> update { f -> f.copy(addressCity = v) } }
        LabeledField(
            "CAP",
            form.addressZip,
            "84017",
            KeyboardType.Number,
        ) { v -> update { f -> f.copy(addressZip = v) } }
        LabeledField(
            "Provincia",
            form.addressProvince,
            "Salerno",
        ) { v -> update { f -> f.copy(addressProvince = v) } }
        LabeledField(
            "Codice CIN",
            form.cinCode,
            "IT065…",
        ) { v -> update { f -> f.copy(cinCode = v) } }
        Note("La posizione sulla mappa (latitudine e longitudine) per ora si gestisce dal gestionale web.")
    }

    CollapsibleCard("Tipo di struttura") {
        RuleRow(icon = Icons.Outlined.Home, label = "Tipo") {
            RoomTypeField(form, update)
        }
    }
}
