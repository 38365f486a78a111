/*
 * Connects the conversation composer to a ConversationSession, and draws the header shown above
 * the conversation. The action helpers return at once. Each hands its session call to the caller's
 * CoroutineScope, so the work is cancelled when that scope is. Sending reads the draft before
 * clearing it, so the launched coroutine works on a captured string rather than the live field.
 * The header composable reads only its two strings and theme values and keeps no state of its own.
 */
package it.selvitro.gest.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// MARK: - Composer actions (draft handling)

private fun draftValue(state: MutableState<String>): String = state.value

/**
 * The Job returned by launch is discarded, so callers cannot await or cancel this call on its own.
 */
private fun launchSessionOne(scope: CoroutineScope, session: ConversationSession) {
    scope.launch { sessionOne(session) }
}

private fun launchSessionTwo(scope: CoroutineScope, session: ConversationSession) {
    scope.launch { sessionTwo(session) }
}

// Takes the current draft, clears the field, then sends the captured text.
private fun launchSend(scope: CoroutineScope, state: MutableState<String>, session: ConversationSession) {
    // Because this is an immutable String taken before the field is reset, text typed while the
    // send runs cannot change what is sent.
    val text = draftValue(state)
    setDraft(state, "")
    // No check for an empty or blank draft happens before launching.
    scope.launch { send(session, text, state) }
}

// MARK: - Hero header

/** Header: initials avatar, optional upper-cased kicker, then the title in white.
 *  Uses `gestDepth(24)` with 24dp rounding on the bottom corners only. */
@Composable
private fun Hero(title: String, suite: String) {
    val c = GestTheme.colors
    // Order matters here: the depth effect sits outside the clip so clipping does not cut it, and
    // background comes after clip so the navy fill follows the rounded outline.
    Row(
        modifier = Modifier.fillMaxWidth()
            .gestDepth(24.dp, elevated = true)
            .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 24.dp, bottomEnd = 24.dp))
            .background(GestColor.navyDepth)
            .padding(start = GestSpacing.xl, end = GestSpacing.xl, top = GestSpacing.sm, bottom = GestSpacing.xl),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        Box(
            modifier = Modifier.size(48.dp).background(Color.White.copy(alpha = 0.12f), CircleShape)
                .border(GestBorder.hairline, Color.White.copy(alpha = 0.18f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(title.conversationInitials(), style = GestType.headline, color = Color.White)
        }
        // weight(1f) gives this column all the width left after the 48dp avatar and lg spacing,
        // and GestFitText scales the title into that width.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // With an empty suite the kicker is dropped entirely, so the title sits alone rather
            // than under a blank line.
            if (suite.isNotEmpty()) {
                Text(
                    suite.uppercase(),
                    style = GestType.kicker,
                    color = c.signature,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            GestFitText(
                text = title,
                style = GestType.pageTitle,
                color = Color.White,
                // Long titles shrink to fit the available width, down to half size.
                minScale = 0.5f,
            )
        }
    }
}
