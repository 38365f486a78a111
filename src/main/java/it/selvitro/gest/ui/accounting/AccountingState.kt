/*
 * Represents the accounting screen as one of three states: loading, an error with its message, or
 * loaded data paired with its period.
 */
package it.selvitro.gest.ui.accounting

import it.selvitro.gest.data.model.AccountingDTO

/** Stato della schermata Contabilità. */
sealed interface AccountingState {
    data object Loading : AccountingState
    data class Error(val message: String) : AccountingState
    data class Loaded(val data: AccountingDTO, val period: AccountingPeriod) : AccountingState
}
