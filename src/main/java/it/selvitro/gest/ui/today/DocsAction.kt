package it.selvitro.gest.ui.today

/** Azione disponibile sui documenti del soggiorno. */
enum class DocsAction { None, View, Ask }
