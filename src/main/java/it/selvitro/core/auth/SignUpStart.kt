package it.selvitro.core.auth

/** Outcome of a signup request. */
enum class SignUpStart { CodeSent, AlreadyRegistered }
