package it.selvitro.gest.ui.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth

// Draws a titled card: an uppercase kicker label above a raised, bordered column holding the given content.
@Composable
private fun SchedaCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    val c = GestTheme.colors
    // One shape feeds both background and border, so the fill and the hairline outline share the
    // same 16dp corners.
    val shape = RoundedCornerShape(16.dp)
    Column(
        verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title is uppercased here, so callers pass it in normal case.
        Text(
            text = title.uppercase(),
            style = GestType.kicker.copy(letterSpacing = 1.6.sp),
            color = c.signatureText,
        )
        // Modifier order matters: padding comes last so the content is inset inside the background
        // and border, while gestDepth precedes them and wraps the whole card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .gestDepth(16.dp)
                .background(c.surfaceRaised, shape)
                .border(GestBorder.hairline, c.border, shape)
                .padding(GestSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
