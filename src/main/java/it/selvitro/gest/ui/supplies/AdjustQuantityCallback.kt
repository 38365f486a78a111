/*
 * Binds one supply item so each delta passed in goes to the view model's adjustQuantity.
 */
package it.selvitro.gest.ui.supplies

import it.selvitro.gest.data.model.SupplyItemDTO

internal class AdjustQuantityCallback(
    private val vm: SuppliesViewModel,
    private val item: SupplyItemDTO,
) : Function1<Double, Unit> {
    override fun invoke(delta: Double) {
        vm.adjustQuantity(item, delta)
    }
}
