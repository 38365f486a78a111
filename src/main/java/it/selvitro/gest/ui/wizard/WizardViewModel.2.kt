/*
 * Turns an authentication error into a user-facing message.
 */
package it.selvitro.gest.ui.wizard

import java.io.IOException

/**
 * IOException gets a fixed offline text, while a null or blank message uses fallback.
 */
fun authMessage(e: Throwable, fallback: String): String =
    when (e) {
        is IOException -> "Connessione assente. Riprova."
        else -> e.message?.takeIf { it.isNotBlank() } ?: fallback
    }
