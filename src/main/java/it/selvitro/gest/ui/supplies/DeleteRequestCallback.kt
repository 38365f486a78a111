/*
 * Stores its item in the shared pending-deletion state when invoked; it deletes nothing itself,
 * and each call overwrites the previous item.
 */
package it.selvitro.gest.ui.supplies

import androidx.compose.runtime.MutableState

import it.selvitro.gest.data.model.SupplyItemDTO

internal class DeleteRequestCallback(
    private val item: SupplyItemDTO,
    private val pendingDeletion: MutableState<SupplyItemDTO?>,
) : Function0<Unit> {
    override fun invoke() {
        pendingDeletion.value = item
    }
}
