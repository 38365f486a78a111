package it.selvitro.gest.ui.wizard

/**
 * Every field the wizard collects.
 */
data class WizardForm(
    val firstName: String = "",
    val lastName: String = "",
    val phonePrefix: String = "+39",
    val phone: String = "",
    /** Null until the person picks a role. */
    val role: String? = null,

    val businessName: String = "",
    val vatNumber: String = "",

    /** Null until picked. */
    val propertiesCount: String? = null,
    val houses: List<HouseDraft> = listOf(HouseDraft()),

    val email: String = "",
    val password: String = "",
    val acceptedTerms: Boolean = false,

    val code: String = "",
) {
    /** Phone digits only. */
    val digits: String get() = phone.filter { it.isDigit() }
}
