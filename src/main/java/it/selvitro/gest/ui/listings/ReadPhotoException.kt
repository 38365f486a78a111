package it.selvitro.gest.ui.listings

/** Thrown when a picked photo can no longer be read. */
internal class ReadPhotoException : Exception()
