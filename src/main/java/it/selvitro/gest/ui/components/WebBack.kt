package it.selvitro.gest.ui.components

/** Unwind order for Back: close the top popup window, else navigate the page, else dismiss. */
internal enum class WebBack { ClosePopup, GoBack, CloseSheet }
