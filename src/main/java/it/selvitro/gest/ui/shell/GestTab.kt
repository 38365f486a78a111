/*
 * Lists the five bottom-bar tabs, each with its visible label and outlined icon; the navigation
 * rules map every tab to a graph and treat Home as the root.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ListAlt
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.ui.graphics.vector.ImageVector

/** Bottom-bar tabs: Home · Calendario · Prenotazioni · Messaggi · Menu. */
enum class GestTab(val label: String, val icon: ImageVector) {
    /**
     * Home is the tab where backAction exits the app instead of returning home.
     */
    Home("Home", Icons.Outlined.Home),
    Calendar("Calendario", Icons.Outlined.CalendarMonth),
    Bookings("Prenotazioni", Icons.AutoMirrored.Outlined.ListAlt),
    Messages("Messaggi", Icons.Outlined.Forum),
    Menu("Menu", Icons.Outlined.Menu),
}
