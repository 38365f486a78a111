/*
 * Shows the screen for a user who has no organization. It offers creating one in a sheet,
 * refreshing through the caller's onRefresh, and, only when onLogout is supplied, a logout link
 * guarded by a confirmation dialog. Two local flags decide which overlay is shown, and each
 * overlay clears its own flag before handing off to the caller.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonSearch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import it.selvitro.gest.R
import it.selvitro.gest.ui.components.GestStatusView
import it.selvitro.gest.ui.org.CreateOrgSheet
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestType

/** Empty state for a user without an organization: offers creating one
 * (in a sheet), refreshing, and, when [onLogout] is given, a logout entry
 * that opens a LogoutConfirmDialog. */
@Composable
fun GestNoOrgStatusView(
    message: String,
    onRefresh: () -> Unit,
    onOrgCreated: () -> Unit,
    modifier: Modifier = Modifier,
    onLogout: (() -> Unit)? = null,
) {
    // rememberSaveable keeps an open create sheet across configuration changes. The logout flag
    // uses plain remember, so a pending confirmation is dropped on recreation.
    var createOrg by rememberSaveable { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    // The column scrolls as a whole, so the status view below is built with scrollable = false.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.xl),
        horizontalAlignment = Alignment.Start,
    ) {
        // The primary action only opens the sheet. Organization creation itself happens inside
        // CreateOrgSheet.
        GestStatusView(
            icon = Icons.Outlined.PersonSearch,
            title = stringResource(R.string.noorg_title),
            message = message,
            actionTitle = stringResource(R.string.noorg_create),
            onAction = { createOrg = true },
            scrollable = false,
            secondaryTitle = stringResource(R.string.noorg_refresh),
            onSecondary = onRefresh,
        )
        // With no logout callback, the link is not drawn at all.
        if (onLogout != null) {
            // indication = null removes the press ripple. The interaction source is remembered so
            // it stays the same across recompositions.
            Text(
                text = stringResource(R.string.noorg_logout),
                color = GestColor.statusCancelled,
                style = GestType.caption,
                modifier = Modifier
                    .padding(horizontal = GestSpacing.xl)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { confirmLogout = true },
            )
        }
    }
    // Repeating the onLogout check keeps the dialog from appearing without a callback to run.
    if (confirmLogout && onLogout != null) {
        // The flag is cleared before onLogout runs, so the dialog closes whatever the callback
        // does next.
        LogoutConfirmDialog(
            false,
            onConfirm = {
                confirmLogout = false
                onLogout()
            },
            onDismiss = { confirmLogout = false },
        )
    }
    // Rendered outside the column, so the sheet does not scroll with the content.
    if (createOrg) {
        // Dismissing only closes the sheet. A successful creation closes it and then notifies the
        // caller.
        CreateOrgSheet(
            onDismiss = { createOrg = false },
            onCreated = {
                createOrg = false
                onOrgCreated()
            },
        )
    }
}
