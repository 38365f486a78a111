/*
 * Pairs the next run time with minutes to wait and a path.
 */
package it.selvitro.gest.ui.channels

data class NextSyncInfo(
    val nextRunAt: String,
    val waitMinutes: Int,
    val cronPath: String,
)
