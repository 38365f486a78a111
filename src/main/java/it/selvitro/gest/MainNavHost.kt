/*
 * Root composable that follows the auth store's state and shows either sign-in or the main tabs;
 * GestAppGraph.init must run first, since auth is lateinit.
 */
package it.selvitro.gest

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import it.selvitro.core.auth.AuthState
import it.selvitro.gest.ui.login.LoginScreen
import it.selvitro.gest.ui.shell.GestMainTabs

/** The app's root: the login screen while signed out, the tabs once signed in. */
@Composable
fun MainNavHost() {
    val state by GestAppGraph.auth.state.collectAsState()
    when (state) {
        AuthState.LoggedOut -> LoginScreen()
        AuthState.LoggedIn -> GestMainTabs()
    }
}
