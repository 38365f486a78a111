/*
 * Forwards the chosen option to the view model under this field's key.
 */
package it.selvitro.gest.ui.listings.importer

internal class FieldChoiceListener(private val vm: ListingImportViewModel, private val field: ImportField) :
    (FieldChoice) -> Unit {
    override fun invoke(choice: FieldChoice) = vm.setChoice(field.key, choice)
}
