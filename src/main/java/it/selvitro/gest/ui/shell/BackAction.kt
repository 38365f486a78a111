package it.selvitro.gest.ui.shell

/** What the system-back key should do. */
enum class BackAction { PopInTab, GoHome, ExitApp }
