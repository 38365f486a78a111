/*
 * Defines a reusable lazy-list item that shows a fixed caption explaining the rules of the monthly
 * statement, styled with the app theme's tertiary text colour and caption type.
 */
package it.selvitro.gest.ui.management

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * The value's type is the content lambda of a lazy list item, so it can be handed straight to an
 * item call. The padding sets start, top and end to xl and leaves the bottom at zero.
 */
internal val statementFootnote: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Una prenotazione appartiene al mese della data di arrivo; le annullate sono " +
                "escluse. Detrazioni = costo canale + ritenuta sul lordo; la commissione segue " +
                "la base impostata (lordo o netto); la city tax spetta interamente al " +
                "proprietario. Le voci senza parametri restano \"—\": nessun importo viene mai " +
                "stimato.",
            color = GestTheme.colors.textTertiary,
            style = GestType.caption,
            modifier = Modifier.padding(
                start = GestSpacing.xl, top = GestSpacing.xl, end = GestSpacing.xl,
            ),
        )
    }
