/*
 * Holds the shell's navigation rules: the fixed side-menu catalogue with lookup and filtering, the
 * decision of what a back press does, and the mapping from each bottom-bar tab to its navigation
 * graph object.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.EuroSymbol
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.HomeWork
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.PieChart
import androidx.compose.material.icons.outlined.ShoppingBasket
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.WbSunny

/**
 * Lookups and filtering both read this one list, so an entry's position here is its position in
 * every returned menu.
 */
private val allMenuEntries = listOf(
    MenuEntry("accounting", "Contabilità", Icons.Outlined.PieChart, "H18", true),
    MenuEntry("today", "Oggi", Icons.Outlined.WbSunny, "H8", true),
    MenuEntry("city-tax", "Tassa di soggiorno", Icons.Outlined.AccountBalance, "H18", true),
    MenuEntry("listings", "Annunci", Icons.Outlined.HomeWork, "H14", true),
    MenuEntry("channels", "Canali", Icons.Outlined.Sync, "H20", true),
    MenuEntry("earnings", "Incassi", Icons.Outlined.EuroSymbol, "H17", true),
    MenuEntry("management", "Gestione", Icons.Outlined.Handshake, "H18", true),
    MenuEntry("cleaning", "Pulizie", Icons.Outlined.CleaningServices, "H16", true),
    MenuEntry("supplies", "Prodotti e lavanderia", Icons.Outlined.ShoppingBasket, "H16", true),
    MenuEntry("reviews", "Recensioni", Icons.Outlined.StarOutline, "H19", true),
    MenuEntry("organization", "Organizzazione", Icons.Outlined.Group, "H21", true),
    MenuEntry("profile", "Profilo", Icons.Outlined.AccountCircle, "H21", true),
)

/**
 * Order is kept. When includePlaceholders is true every entry is returned; when false, only
 * entries whose implemented flag is true.
 */
fun menuEntries(includePlaceholders: Boolean): List<MenuEntry> =
    allMenuEntries.filter { it.implemented || includePlaceholders }

/**
 * Returns the first entry whose key matches exactly, or null for an unknown key; the keys above
 * are all distinct.
 */
fun menuEntry(key: String): MenuEntry? = allMenuEntries.find { it.key == key }

/**
 * The branches are checked in order, so popping within a tab wins over leaving it. Calendar at
 * depth 2 gives PopInTab, Calendar at depth 1 gives GoHome, and Home at depth 1 gives ExitApp.
 */
fun backAction(tab: GestTab, depthInTab: Int): BackAction = when {
    // A depth of 0 or less is handled the same as 1.
    depthInTab > 1 -> BackAction.PopInTab
    tab != GestTab.Home -> BackAction.GoHome
    else -> BackAction.ExitApp
}

/**
 * The when is exhaustive over GestTab, so adding a tab fails to compile until it gets a graph
 * here.
 */
fun GestTab.graph(): Any = when (this) {
    GestTab.Home -> HomeGraph
    GestTab.Calendar -> CalendarGraph
    GestTab.Bookings -> BookingsGraph
    GestTab.Messages -> MessagesGraph
    GestTab.Menu -> MenuGraph
}

/** Tapping the already-selected tab does not switch tabs; only tapping a
 * different tab does. */
fun shouldSwitchTab(selected: GestTab, tapped: GestTab): Boolean = selected != tapped
