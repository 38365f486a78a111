package it.selvitro.gest.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Border-width scale. Like every other token, a width lives in exactly one
 * place: a call site that needs “the thin stroke” references [hairline]
 * instead of writing `1.dp`.
 */
object GestBorder {
    /** Hairline card and field outline. */
    val hairline = 1.dp

    /** Selected/active emphasis stroke. */
    val emphasis = 1.5.dp

    /** Channel accent bar. */
    val channelBar = 4.dp

    /** Sub-screen tab underline. */
    val tabUnderline = 2.dp
}
