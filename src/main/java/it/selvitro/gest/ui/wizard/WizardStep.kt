package it.selvitro.gest.ui.wizard

/**
 * Steps of the onboarding wizard, in order.
 */
enum class WizardStep { Who, Business, Property, Account, Verify, Channels, Done }
