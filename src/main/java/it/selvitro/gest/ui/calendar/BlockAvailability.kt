package it.selvitro.gest.ui.calendar

/** Cosa fare della disponibilità in un salvataggio blocco/sblocco
 *  (`value` null = disponibilità non toccata). */
enum class BlockAvailability(val label: String, val value: Boolean?) {
    Keep("Non toccare", null),
    /**
     * Block maps to false because value means availability, not blocked state.
     */
    Block("Blocca", false),
    Unblock("Sblocca", true)
}
