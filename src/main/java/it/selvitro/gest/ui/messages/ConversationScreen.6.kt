package it.selvitro.gest.ui.messages

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.GuestChatLinkDTO
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/* ============================================================
 * Guest link bar: shows the guest link with copy and share actions.
 * ============================================================ */

@Composable
fun GuestLinkBar(link: GuestChatLinkDTO) {
    val colors = GestTheme.colors
    val ctx = LocalContext.current
    val copied = remember { mutableStateOf(false) }

    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surfaceRaised)
                .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            // Weight 1 lets the label column take whatever width the copy and share actions leave,
            // so a long URL is cut off with an ellipsis instead of pushing them off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    "Link per l'ospite",
                    color = colors.ink,
                    style = GestType.footnoteMedium,
                )
                Text(
                    link.url,
                    color = colors.textSecondary,
                    style = GestType.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Copy
            val onCopy = remember(ctx, link) {
                {
                    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("link", link.url))
                    // Nothing in this function sets this back to false, so the label stays
                    // "Copiato" for as long as this composable keeps its state, even if a
                    // different link is passed in.
                    copied.value = true
                }
            }
            Text(
                if (copied.value) "Copiato" else "Copia",
                color = colors.ink,
                style = GestType.footnoteMedium,
                modifier = Modifier
                    .clickable(onClick = onCopy)
                    .testTag("guest-link-copy"),
            )
            // Share
            val onShare = remember(ctx, link) {
                {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, link.url)
                    }
                    // The chooser makes the system show the app picker every time, and its null
                    // title leaves the default heading.
                    ctx.startActivity(Intent.createChooser(send, null))
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier
                    .clickable(onClick = onShare)
                    .testTag("guest-link-share"),
            ) {
                // No content description, because the "Manda" text in the same clickable row
                // already labels this action.
                Icon(
                    Icons.Outlined.IosShare,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = colors.ink,
                )
                Text("Manda", color = colors.ink, style = GestType.footnoteMedium)
            }
        }
        // A hairline divider under the bar, outside the raised background.
        Box(
            Modifier
                .fillMaxWidth()
                .height(GestBorder.hairline)
                .background(colors.border),
        )
    }
}
