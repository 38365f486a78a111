package it.selvitro.gest.ui.listings.importer

/**
 * The three ways a field can be chosen.
 */
public enum class FieldChoice {
    Take, Keep, None,
}
