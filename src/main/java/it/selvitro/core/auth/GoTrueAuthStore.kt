package it.selvitro.core.auth

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Gestisce la sessione GoTrue (persistita tramite [SessionStore]) e il REFRESH DEI TOKEN.
 *
 *  - [refreshIfNeeded]: prima di una chiamata, se il token scade entro [refreshLeewayMs]
 *    viene rinnovato.
 *  - [refresh]: rinnova subito il token.
 *  - COALESCING: il refresh e' serializzato con un [Mutex] + un esito condiviso; se più
 *    chiamate girano in parallelo, viene fatta UNA sola chiamata di refresh e l'esito
 *    e' condiviso.
 *
 * Se il refresh fallisce (token scaduto/revocato), la sessione viene azzerata.
 */
class GoTrueAuthStore(
    private val store: SessionStore,
    private val gotrueBaseUrl: String,
    private val anonKey: String,
    private val client: OkHttpClient = OkHttpClient(),
    private val publicSiteUrl: String = "https://site.example",
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** Rinnova se a questo punto mancano meno di ~60 s alla scadenza. */
    private val refreshLeewayMs: Long = 60_000L

    private val jsonMediaType = "application/json".toMediaType()
    private val _state = MutableStateFlow(AuthState.LoggedOut)
    val state: StateFlow<AuthState> = _state.asStateFlow()
    private val refreshMutex = Mutex()

    // These fields are written from the IO dispatcher (logout inside a handler) and read from
    // callers, hence @Volatile.
    @Volatile
    private var session: GoTrueSession? = null

    @Volatile
    var userEmail: String? = null
        private set

    /**
     * Primo nome ricavato dal JWT access token. Null se non loggato o se il nome
     * non e' ricavabile. Vedi [firstNameFromJwt].
     */
    val firstName: String?
        get() = session?.accessToken?.let(::firstNameFromJwt)

    // A saved session is restored as LoggedIn even if it has already expired. The first
    // refreshIfNeeded renews it or logs out.
    init {
        store.read()?.let { saved ->
            session = saved
            userEmail = saved.email
            _state.value = AuthState.LoggedIn
        }
    }

    /** Login email+password (password grant). */
    suspend fun login(email: String, password: String) {
        val url = tokenUrl(grantType = "password")
        val body = buildJsonObject {
            put("email", email)
            put("password", password)
        }
        val token = call(url, body) { response, text ->
            when (response.code) {
                in 200..299 -> decodeToken(text)
                // These codes are reported as wrong credentials. Every other non-2xx code is
                // treated as the server being unavailable.
                400, 401, 403 -> throw AuthException.InvalidCredentials()
                else -> throw AuthException.ServerUnavailable(response.code)
            }
        }
        persist(token, email)
    }

    /**
     * Avvia la REGISTRAZIONE (signup con codice OTP via email), chiedendo il ruolo
     * `host`. L'esito va poi chiuso con [verifySignUpCode].
     */
    suspend fun startSignUp(email: String, password: String, fullName: String): SignUpStart {
        val body = buildJsonObject {
            put("email", email)
            put("password", password)
            putJsonObject("data") {
                put("full_name", fullName)
                put("intended_role", "host")
            }
        }
        return call(url("auth/v1/signup"), body) { response, text ->
            when (response.code) {
                in 200..299 -> signUpStartOutcome(text)
                // The GoTrue message is shown when the body has one. Otherwise a generic text is
                // used.
                422, 400 -> throw AuthException.SignUpRejected(goTrueMessage(text) ?: "Dati non validi.")
                429 -> throw AuthException.SignUpRejected(TOO_MANY_ATTEMPTS)
                else -> throw AuthException.ServerUnavailable(response.code)
            }
        }
    }

    /** Verifica il codice OTP inviato dopo il signup -> token di sessione. */
    suspend fun verifySignUpCode(email: String, code: String): GoTrueTokenResponse {
        val body = buildJsonObject {
            put("type", "signup")
            put("email", email)
            put("token", code)
        }
        return call(url("auth/v1/verify"), body) { response, text ->
            when (response.code) {
                in 200..299 -> decodeToken(text)
                // Codice errato/scaduto: messaggio uniforme.
                400, 401, 403, 422 -> throw AuthException.SignUpRejected(
                    "Codice non valido o scaduto. Controlla la mail o chiedine uno nuovo.",
                )
                429 -> throw AuthException.SignUpRejected(TOO_MANY_ATTEMPTS)
                else -> throw AuthException.ServerUnavailable(response.code)
            }
        }
    }

    /** Invia un NUOVO codice di verifica (rate-limited lato server). */
    suspend fun resendSignUpCode(email: String) {
        val body = buildJsonObject {
            put("type", "signup")
            put("email", email)
        }
        call(url("auth/v1/resend"), body) { response, _ ->
            when (response.code) {
                in 200..299 -> Unit
                429 -> throw AuthException.SignUpRejected("Aspetta un minuto prima di chiedere un nuovo codice.")
                else -> throw AuthException.ServerUnavailable(response.code)
            }
        }
    }

    /** Adotta una sessione appena creata (signup verificato). */
    fun adoptSession(token: GoTrueTokenResponse, email: String) {
        persist(token, email)
    }

    /**
     * Adotta una sessione gia' ottenuta altrove, passando solo i campi del token.
     * Senza [email] resta quella attuale.
     */
    fun adoptSession(accessToken: String, refreshToken: String, expiresIn: Long, email: String?) {
        // A null email keeps the current userEmail rather than clearing it.
        persist(GoTrueTokenResponse(accessToken, refreshToken, expiresIn), email ?: userEmail)
    }

    /**
     * Reset password: GoTrue spedisce la mail con il link, che riporta al callback
     * del sito (`/it/auth/callback?type=recovery`).
     */
    suspend fun recoverPassword(email: String) {
        val url = url("auth/v1/recover").newBuilder()
            .addQueryParameter("redirect_to", "$publicSiteUrl/it/auth/callback?type=recovery")
            .build()
            .toString()
        val body = buildJsonObject { put("email", email) }
        call(url, body) { response, _ ->
            if (response.code !in 200..299) throw AuthException.ServerUnavailable(response.code)
        }
    }

    /**
     * Login sociale via ID token del provider nativo, con [nonce] opzionale.
     * [email] viene salvata con la sessione; se null resta quella attuale.
     */
    suspend fun signInWithIdToken(
        provider: SocialProvider,
        idToken: String,
        nonce: String?,
        email: String?,
    ) {
        val body = buildJsonObject {
            put("provider", provider.raw)
            put("id_token", idToken)
            // A null nonce leaves the field out entirely rather than sending a JSON null.
            if (nonce != null) put("nonce", nonce)
        }
        val token = call(tokenUrl("id_token"), body) { response, text ->
            socialToken(response, text, provider)
        }
        persist(token, email ?: userEmail)
    }

    /**
     * Ultimo passo di un login sociale OAuth: scambia l'[authCode] con il
     * [codeVerifier] (PKCE) per ottenere la sessione.
     */
    suspend fun exchangePkce(
        authCode: String,
        codeVerifier: String,
        provider: SocialProvider,
    ) {
        val body = buildJsonObject {
            put("auth_code", authCode)
            put("code_verifier", codeVerifier)
        }
        val token = call(tokenUrl("pkce"), body) { response, text ->
            socialToken(response, text, provider)
        }
        // The PKCE response is not used to read an email, so the current one is kept.
        persist(token, userEmail)
    }

    // The in-memory session is cleared as well as the store, so a later refreshIfNeeded throws
    // NotAuthenticated.
    fun logout() {
        session = null
        userEmail = null
        _state.value = AuthState.LoggedOut
        store.clear()
    }

    /**
     * Ritorna un access token valido, rinnovandolo se sta per scadere. Se la
     * sessione non e' rinnovabile l'eccezione propaga.
     */
    suspend fun refreshIfNeeded(): String {
        val current = session ?: throw AuthException.NotAuthenticated()
        // The token is refreshed when it expires within 60 s. Example: expiring in 90 s returns
        // the current token, while expiring in 30 s, or already expired, refreshes.
        if (current.expiresAtMs - now() > refreshLeewayMs) return current.accessToken
        return refresh()
    }

    /**
     * Rinnova [session]. COALESCING con [Mutex]+[pending]: se un altro caller sta già
     * rinnovando, NON ne fa uno nuovo ma attende il suo esito. All'entrata si prende il
     * lock e si decide il ruolo (createdHere = è il caller che esegue). L'I/O del refresh
     * avviene in [performRefresh] a lock rilasciato; a esito noto il lock viene ripreso
     * per azzerare `pending` — le due prese non si nidificano mai.
     */
    suspend fun refresh(): String {
        // Only the lock decides the role. The first caller installs a fresh deferred, and later
        // callers reuse the one already pending, so concurrent refreshes produce a single network
        // call.
        val (createdHere, deferred) = refreshMutex.withLock {
            pending?.let { return@withLock false to it }
            val fresh = CompletableDeferred<String>()
            pending = fresh
            true to fresh
        }
        if (createdHere) {
            try {
                // This runs outside the lock, so waiters can attach while the network call is in
                // flight. A failure reaches every waiter through completeExceptionally.
                deferred.complete(performRefresh())
            } catch (t: Throwable) {
                deferred.completeExceptionally(t)
            } finally {
                // Esito (ok o errore): libera il pending sotto lock.
                refreshMutex.withLock { pending = null }
            }
        }
        // The creator and all waiters get the same token or the same exception. After pending is
        // cleared, the next call starts a new refresh.
        return deferred.await()
    }

    // Read and written only while holding refreshMutex. It is null whenever no refresh is in
    // flight.
    private var pending: CompletableDeferred<String>? = null

    private suspend fun performRefresh(): String {
        // The session is checked again here because a logout may have happened between
        // refreshIfNeeded and the moment this caller won the lock.
        val current = session ?: throw AuthException.NotAuthenticated()
        val url = tokenUrl(grantType = "refresh_token")
        val body = buildJsonObject { put("refresh_token", current.refreshToken) }
        val token = call(url, body) { response, text ->
            when (response.code) {
                in 200..299 -> decodeToken(text)
                // Refresh token scaduto/revocato: sessione non piu' recuperabile.
                400, 401, 403 -> {
                    // A rejected refresh token ends the session before throwing. The state becomes
                    // LoggedOut, and every coalesced waiter gets SessionExpired.
                    logout()
                    throw AuthException.SessionExpired()
                }
                else -> throw AuthException.ServerUnavailable(response.code)
            }
        }
        // Refreshing never changes the stored email.
        if (session !== current) throw AuthException.NotAuthenticated()
        persist(token, userEmail)
        return token.accessToken
    }

    // toHttpUrl throws IllegalArgumentException if gotrueBaseUrl does not form a valid http or
    // https URL.
    private fun url(path: String): HttpUrl =
        "$gotrueBaseUrl/$path".toHttpUrl()

    private fun tokenUrl(grantType: String): String =
        url("auth/v1/token").newBuilder()
            .addQueryParameter("grant_type", grantType)
            .build()
            .toString()

    /** POST JSON verso GoTrue (su IO); [handle] interpreta risposta e corpo. */
    private suspend fun <T> call(
        url: Any,
        body: JsonObject,
        handle: (Response, String) -> T,
    ): T = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url.toString())
            .header("apikey", anonKey)
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        // use closes the response after handle runs. A missing body reaches the handler as an
        // empty string.
        client.newCall(request).execute().use { response ->
            handle(response, response.body?.string().orEmpty())
        }
    }

    private fun decodeToken(body: String): GoTrueTokenResponse =
        goTrueJson.decodeFromString(GoTrueTokenResponse.serializer(), body)

    /**
     * Esito comune degli scambi sociali (ID token e PKCE): in caso di rifiuto usa il
     * messaggio di GoTrue o, in mancanza, uno generico col nome del provider.
     */
    private fun socialToken(
        response: Response,
        body: String,
        provider: SocialProvider,
    ): GoTrueTokenResponse = when (response.code) {
        in 200..299 -> decodeToken(body)
        400, 401, 403 -> throw AuthException.SocialRejected(
            goTrueMessage(body) ?: "Accesso con ${provider.label} non riuscito.",
        )
        else -> throw AuthException.ServerUnavailable(response.code)
    }

    // expiresIn is in seconds and converted to an absolute millisecond time. Example: expiresIn
    // 3600 gives now() + 3_600_000.
    private fun persist(token: GoTrueTokenResponse, email: String?) {
        val persisted = GoTrueSession(
            accessToken = token.accessToken,
            refreshToken = token.refreshToken,
            expiresAtMs = now() + token.expiresIn * 1000L,
            email = email,
        )
        // The in-memory session and state are updated before the store write, so readers in this
        // process see the new token immediately.
        session = persisted
        userEmail = email
        _state.value = AuthState.LoggedIn
        store.write(persisted)
    }

    private companion object {
        const val TOO_MANY_ATTEMPTS = "Troppi tentativi. Riprova fra qualche minuto."
    }
}
