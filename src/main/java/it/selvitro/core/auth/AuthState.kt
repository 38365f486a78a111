package it.selvitro.core.auth

/** Whether [GoTrueAuthStore] holds a session. */
enum class AuthState { LoggedOut, LoggedIn }
