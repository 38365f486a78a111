/*
 * Lists the five kinds a channel status pill can take.
 */
package it.selvitro.gest.ui.channels

enum class PillKind { Disconnected, Error, NeverSynced, Synced, Waiting }
