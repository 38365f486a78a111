/*
 * Removes management figures whose booking is in the cleaning category, keeping the others in
 * their original order.
 */
package it.selvitro.gest.ui.management

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.components.GestSecondaryButton
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * This is private, so only this file can call it. The filter keeps a figure only when its booking
 * category is anything other than CLEANING, and it builds a new list rather than changing the
 * receiver. For example, three figures with one cleaning booking give a list of two, and an empty
 * list gives an empty list.
 */
private fun List<ManagementFigure>.withoutCleaning(): List<ManagementFigure> =
    filter { it.booking.category != BookingCategory.CLEANING }

