/*
 * Key function that yields null for any item passed in.
 */
package it.selvitro.gest.ui.listings.importer

private val PreviewItemsDefaultKey: (Any) -> Any? = { null }
