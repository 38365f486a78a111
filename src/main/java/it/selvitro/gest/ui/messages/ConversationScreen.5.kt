package it.selvitro.gest.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestPressable

// Message input bar: optional error line, the text field and the send button.
@Composable
private fun InputBar(
    draft: String,
    onDraftChange: (String) -> Unit,
    error: String?,
    enabled: Boolean,
    onSend: () -> Unit,
) {
    val c = GestTheme.colors
    // Local focus state drives the field border: emphasis width and signature colour while
    // focused, hairline and border colour otherwise. onFocusChanged keeps it updated.
    var isFocused by remember { mutableStateOf(false) }

    // The surface background comes before navigationBarsPadding, so the bar's colour also fills
    // the area behind the navigation bar while its content sits above it.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(c.surface)
                .navigationBarsPadding()
                .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
    ) {
        // Only a null error hides this row. An empty string still shows the tinted pill with just
        // the icon.
        if (error != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(
                            GestColor.statusCancelled.copy(alpha = 0.10f),
                            CircleShape,
                        ).border(
                            1.dp,
                            GestColor.statusCancelled.copy(alpha = 0.35f),
                            CircleShape,
                        ).padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm),
            ) {
                // The icon is decorative. The error text beside it carries the meaning for
                // accessibility.
                Icon(
                    imageVector = Icons.Filled.Error,
                    contentDescription = null,
                    tint = GestColor.statusCancelled,
                    modifier = Modifier.size(15.dp),
                )
                Text(
                    error,
                    style = GestType.footnote,
                    color = GestColor.statusCancelled,
                )
            }
        }
        // Bottom alignment keeps the send button next to the last line as the field grows, up to
        // its limit of 5 lines.
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            // Field
            val fieldShape = RoundedCornerShape(GestRadius.xl)
            BasicTextField(
                value = draft,
                onValueChange = onDraftChange,
                textStyle = GestType.body.copy(color = c.textPrimary),
                maxLines = 5,
                cursorBrush = SolidColor(c.ink),
                decorationBox = { inner ->
                    Box {
                        // Placeholder shown while the draft is empty
                        if (draft.isEmpty()) {
                            // The placeholder uses the same body style as the draft, so it lines
                            // up where typed text will appear.
                            Text(
                                "Scrivi un messaggio…",
                                style = GestType.body,
                                color = c.textTertiary,
                            )
                        }
                        // The typed text and cursor are drawn after the placeholder, so they sit
                        // on top of it in the Box. Dropping this call would leave the field
                        // showing no text or cursor.
                        inner()
                    }
                },
                modifier =
                    Modifier
                        .weight(1f)
                        .background(c.surfaceRaised, fieldShape)
                        .border(
                            if (isFocused) GestBorder.emphasis else GestBorder.hairline,
                            if (isFocused) c.signature else c.border,
                            fieldShape,
                        ).onFocusChanged { isFocused = it.isFocused }
                        .padding(horizontal = GestSpacing.lg, vertical = 10.dp)
                        .testTag("conversation-input-field"),
            )
            // Send
            Box(
                contentAlignment = Alignment.Center,
                modifier =
                    Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(
                            if (enabled) c.signature else c.navy.copy(alpha = 0.35f),
                        ).gestPressable(enabled, onSend)
                        .semantics { contentDescription = "Invia messaggio" }
                        .testTag("conversation-send-button"),
            ) {
                // This icon has no description because the enclosing Box already exposes "Invia
                // messaggio".
                Icon(
                    imageVector = Icons.Outlined.ArrowUpward,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
