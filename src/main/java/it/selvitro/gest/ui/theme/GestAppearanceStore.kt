/*
 * Keeps the chosen appearance in observable Compose state and saves its key in private shared
 * preferences so load can restore it later.
 */
package it.selvitro.gest.ui.theme

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object GestAppearanceStore {
    private const val PREFS = "gest_settings"
    private const val KEY = "gest.appearance"

    /**
     * Stays Light until load reads a saved key.
     */
    val current: MutableState<GestAppearance> = mutableStateOf(GestAppearance.Light)

    fun load(context: Context) {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        current.value = GestAppearance.from(raw)
    }

    /**
     * The state changes first so the UI updates at once; apply writes the preference in the
     * background.
     */
    fun set(context: Context, value: GestAppearance) {
        current.value = value
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, value.key).apply()
    }
}
