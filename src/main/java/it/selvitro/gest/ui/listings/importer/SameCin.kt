/*
 * Holds a property id and a title, compared by value as a data class.
 */
package it.selvitro.gest.ui.listings.importer

data class SameCin(val propertyId: String, val title: String)
