package it.selvitro.gest.ui.wizard

/** Import failure carrying a user-facing message. */
class ImportFailure(override val message: String) : Exception(message)
