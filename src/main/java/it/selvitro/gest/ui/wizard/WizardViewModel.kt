/*
 * Drives a multi-step sign-up wizard: the UI reads the Compose state fields and calls next, back
 * and the form, link and channel methods, while coroutines in viewModelScope call the auth store,
 * the wizard backend, the extractor source and the native channels client. next walks WizardStep
 * in order: it sends the code at Account, verifies and starts creation at Verify, and hands the
 * session to the auth store at Done. Creation progress is kept per key in progress, which
 * channelsReady and creationFailed read. Pasted listing links are imported in parallel, and
 * listings the cloud cannot read then wait, one by one, for a payload from the device.
 */
package it.selvitro.gest.ui.wizard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.auth.GoTrueTokenResponse
import it.selvitro.core.auth.SignUpStart
import it.selvitro.gest.ui.channels.direct.BearerNativeTransport
import it.selvitro.gest.ui.channels.direct.IcalLinkShape
import it.selvitro.gest.ui.channels.direct.NativeChannelsClient
import it.selvitro.gest.ui.channels.direct.NativeOTA
import it.selvitro.gest.ui.listings.importer.DevicePayload
import it.selvitro.gest.ui.listings.importer.ExtractorSource
import it.selvitro.gest.ui.listings.importer.HttpExtractorSource

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Stato del wizard di registrazione: passi, modulo, progresso della creazione. */
class WizardViewModel(
    private val auth: GoTrueAuthStore,
    private val backend: WizardBackend = HttpWizardBackend(),
    /** Bearer → client dei canali nativi. Default: il client reale su
     * BearerNativeTransport. */
    private val nativeClientFor: (String) -> NativeChannelsClient = { bearer ->
        NativeChannelsClient(BearerNativeTransport(bearer))
    },
    private val extractors: ExtractorSource = HttpExtractorSource(),
) : ViewModel() {
    /** Lettura sul dispositivo in corso: un annuncio che il cloud non legge aspetta
     *  qui il payload estratto dall'app. Una alla volta. */
    var deviceRead by mutableStateOf<WizardDeviceRead?>(null)
        private set

    // The one pending device read. readOnDevice stores a fresh deferred here before publishing
    // deviceRead, and deviceReadFinished completes it and clears it.
    private var deviceReply: CompletableDeferred<DevicePayload?>? = null

    // Called by the UI when the device read ends. A null payload means nothing was extracted, so
    // the listing keeps its cloud result. With no read pending, this only clears deviceRead.
    fun deviceReadFinished(payload: DevicePayload?) {
        deviceRead = null
        deviceReply?.complete(payload)
        deviceReply = null
    }

    /** Per ogni annuncio da leggere sul dispositivo: prepara l'estrattore, aspetta il
     *  payload e ri-importa l'annuncio con quello. Senza payload resta il risultato
     *  di partenza. */
    private suspend fun readOnDevice(
        results: List<Result<ImportedListing>>,
        errors: MutableList<String>,
    ): List<Result<ImportedListing>> {
        // map runs the listings in order, so each device read suspends the whole pass until
        // deviceReadFinished answers it. Results that failed, or that carry no needsDeviceReadUrl,
        // come back unchanged.
        return results.map { res ->
            val listing = res.getOrNull()
            val deviceUrl = listing?.needsDeviceReadUrl
            if (listing == null || deviceUrl == null) return@map res
            // If the extractor for the platform cannot be fetched, the error is recorded and the
            // original result is kept without asking the device.
            val fetchable = extractors.fetch(listing.platform).getOrElse {
                errors.add("Non riesco a preparare la lettura di Booking.com. Riprova tra un minuto.")
                return@map res
            }
            val reply = CompletableDeferred<DevicePayload?>()
            deviceReply = reply
            deviceRead = WizardDeviceRead(listing.url, deviceUrl, fetchable)
            // Suspends until deviceReadFinished is called. Until then addLinks keeps importing set
            // to true.
            val payload = reply.await()
            if (payload != null) {
                backend.importListing(listing.url, payload)
                    .onSuccess { done -> return@map Result.success(done.copy(needsDeviceReadUrl = null)) }
                    .onFailure { err -> errors.add(err.message ?: "Annuncio non leggibile: compila a mano") }
            }
            // Reached when the payload is null or the re-import failed. In both cases the listing
            // keeps its first result.
            res
        }
    }

    // Starts at Who. It changes only through go, which also clears error.
    var step by mutableStateOf(WizardStep.Who)
        private set
    var form by mutableStateOf(WizardForm())
    var error by mutableStateOf<String?>(null)
        private set
    var working by mutableStateOf(false)
        private set

    /** Import da link in corso. */
    var importing by mutableStateOf(false)
        private set
    var linkDraft by mutableStateOf("")
    var linkError by mutableStateOf<String?>(null)

    // Seconds left before the code can be resent. startTimer counts it down to zero.
    var resendIn by mutableStateOf(0)
        private set
    // Kept so that a new countdown can cancel the old one. Without that, two loops would each take
    // off one second per tick.
    private var timer: Job? = null

    /** Appresa dalla verifica del codice: regge ogni chiamata successiva fino
     * all'adozione nel passo Fatto. */
    var session by mutableStateOf<GoTrueTokenResponse?>(null)
        private set

    /** Null = in corso, true = nato, false = da ritentare. */
    var progress by mutableStateOf<Map<String, Boolean?>>(emptyMap())
        private set
    // Keyed by the draft house id and filled from the onboarding response.
    var houseResults by mutableStateOf<Map<String, HouseResult>>(emptyMap())
        private set

    /** id bozza → OTA collegate in modo nativo. */
    var linkedNative by mutableStateOf<Map<String, Set<NativeOTA>>>(emptyMap())
        private set

    /** id bozza → piattaforme il cui calendario è collegato. */
    var linkedIcal by mutableStateOf<Map<String, Set<String>>>(emptyMap())
        private set

    /** La casa con un link calendario in volo e, a parte, l'ultimo rifiuto per casa. */
    var icalWorking by mutableStateOf<String?>(null)
        private set
    var icalErrors by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    // False while progress is empty and while any entry is null or false. For example, {account:
    // true, attivita: null, h1: true} gives false.
    val channelsReady: Boolean get() = progress.values.isNotEmpty() && progress.values.all { it == true }
    val anyLinked: Boolean get() =
        linkedNative.values.any { it.isNotEmpty() } || linkedIcal.values.any { it.isNotEmpty() }

    // True only when the business or a current house is explicitly false. Pending (null) entries
    // do not count as failed.
    val creationFailed: Boolean get() =
        progress["attivita"] == false || form.houses.any { progress[it.id] == false }

    val canContinue: Boolean get() = it.selvitro.gest.ui.wizard.canContinue(
        step, form, importing, channelsReady, icalWorking != null, channelsReady,
    )

    // Applies the transform to the current form and assigns the result, so Compose sees the
    // change.
    fun update(f: (WizardForm) -> WizardForm) {
        form = f(form)
    }

    fun back(): Boolean {
        if (step == WizardStep.Who) return false
        // Relies on WizardStep entries being declared in wizard order. From Verify this goes back
        // to Account.
        go(WizardStep.entries[step.ordinal - 1])
        return true
    }

    private fun go(s: WizardStep) {
        error = null; step = s
    }

    // Jumps straight to Account from any step and clears the error.
    fun changeEmail() = go(WizardStep.Account)

    // === Navigazione ===

    fun next() {
        when (step) {
            WizardStep.Who -> {
                // businessName is replaced by suggestedBusinessName each time the user moves on
                // from Who.
                form = form.copy(businessName = suggestedBusinessName(form))
                go(WizardStep.Business)
            }
            WizardStep.Business -> go(WizardStep.Property)
            WizardStep.Property -> go(WizardStep.Account)
            WizardStep.Account -> requestCode()
            WizardStep.Verify -> verifyAndCreate()
            WizardStep.Channels -> go(WizardStep.Done)
            // Il passo Fatto consegna la sessione allo store dell'autenticazione.
            WizardStep.Done -> session?.let {
                // The email is trimmed and lowercased here just as in sign-up and verification, so
                // the same address is used throughout. With no session, Done does nothing.
                auth.adoptSession(it, form.email.trim().lowercase())
            }
        }
    }

    // === Passo 4 → codice ===

    private fun startTimer() {
        // Restarts from 60 on every call. The loop ends on its own when the value reaches zero.
        resendIn = 60
        timer?.cancel()
        timer = viewModelScope.launch {
            while (resendIn > 0) {
                delay(1000)
                resendIn--
            }
        }
    }

    private fun requestCode() {
        // working stays true until the finally block runs, whatever the outcome.
        working = true
        viewModelScope.launch {
            try {
                when (auth.startSignUp(form.email.trim().lowercase(), form.password, "${form.firstName.trim()} ${form.lastName.trim()}")) {
                    // On success the old code is cleared, the resend countdown starts, and the
                    // wizard moves to Verify.
                    SignUpStart.CodeSent -> {
                        form = form.copy(code = "")
                        startTimer()
                        go(WizardStep.Verify)
                    }
                    SignUpStart.AlreadyRegistered ->
                        error = "Esiste già un account con questa email: chiudi e accedi, oppure usa un'altra email."
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing the scope stops the coroutine instead
                // of showing an error.
                throw e
            } catch (e: Exception) {
                error = authMessage(e, "Non riesco a inviare il codice. Riprova.")
            } finally {
                working = false
            }
        }
    }

    // Does not touch working. The countdown restarts and the error clears only when the resend
    // succeeds.
    fun resend() {
        viewModelScope.launch {
            try {
                auth.resendSignUpCode(form.email.trim().lowercase())
                startTimer(); error = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = authMessage(e, "Invio non riuscito.")
            }
        }
    }

    // === Codice → account + creazione ===

    private fun verifyAndCreate() {
        working = true
        viewModelScope.launch {
            try {
                val tokens = auth.verifySignUpCode(form.email.trim().lowercase(), form.code)
                // Stored before creation starts, so retryCreation and the channels client can use
                // it.
                session = tokens  // il passo Fatto la adotta
                // account is already true. The business and every house start as pending (null)
                // until createEverything reports on them.
                progress = buildMap {
                    put("account", true); put("attivita", null)
                    form.houses.forEach { put(it.id, null) }
                }
                // The wizard shows Channels while creation is still running. working stays true
                // until createEverything returns, because the finally block runs after it.
                go(WizardStep.Channels)
                createEverything(tokens.accessToken)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = authMessage(e, "Verifica non riuscita.")
            } finally {
                working = false
            }
        }
    }

    /** Ritenta solo ciò che non è nato (dal passo Attività, dopo un errore). */
    fun retryCreation() {
        // Does nothing before verification, because there is no token to retry with.
        val t = session ?: return
        error = null
        // Puts the business and every house not yet true back to pending, and keeps houses already
        // created. For example, {attivita: false, h1: true, h2: false} becomes {attivita: null,
        // h1: true, h2: null}.
        progress = progress + ("attivita" to null) +
            form.houses.filter { progress[it.id] != true }.associate { it.id to null }
        viewModelScope.launch { createEverything(t.accessToken) }
    }

    private suspend fun createEverything(accessToken: String) {
        try {
            // Always sends the whole form built by onboardingBody, with the current houses.
            val (status, response) = backend.onboarding(accessToken, onboardingBody(form))
            // Results are matched to drafts by title: the draft title is trimmed and lowercased,
            // the result title only lowercased. Only the first matching draft gets a result, and
            // drafts with no match stay pending.
            response?.houses?.forEach { result ->
                form.houses.firstOrNull { it.title.trim().lowercase() == result.title.lowercase() }?.let { d ->
                    houseResults = houseResults + (d.id to result)
                    progress = progress + (d.id to (result.error == null))
                }
            }
            // Succeeds only with a 2xx status and ok set to true. Any other answer goes to the
            // error branch.
            if (status in 200..299 && response?.ok == true) progress = progress + ("attivita" to true)
            else {
                error = response?.error ?: "Non sono riuscito a creare la tua attività. Riprova."
                // The business is marked true when the response listed houses, and false
                // otherwise.
                progress = progress + ("attivita" to (response?.houses != null))
                // A failed response must not leave every entry true. If it did, the business is
                // marked false, so channelsReady stays false and creationFailed allows a retry.
                if (progress.values.all { it == true }) progress = progress + ("attivita" to false)
            }
        }  catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Any other exception counts as a failed business. House entries keep whatever state
            // they had.
            error = "Connessione assente. Riprova."
            progress = progress + ("attivita" to false)
        }
    }

    // === Casa composta ===

    fun addHouse() {
        // At most 20 draft houses. Extra calls are ignored.
        if (form.houses.size < 20) form = form.copy(houses = form.houses + HouseDraft())
    }

    fun removeHouse(i: Int) {
        // An index out of range leaves the list unchanged.
        form = form.copy(houses = form.houses.filterIndexed { idx, _ -> idx != i })
    }

    fun updateHouse(i: Int, f: (HouseDraft) -> HouseDraft) {
        form = form.copy(houses = form.houses.mapIndexed { idx, h -> if (idx == i) f(h) else h })
    }

    /** Sposta l'annuncio di una piattaforma dalla casa `from` alla casa `to`. */
    fun moveListing(platform: String, from: Int, to: Int?) {
        // Delegates to the top-level moveListing and stores the houses it returns.
        form = form.copy(houses = moveListing(form.houses, platform, from, to))
    }

    fun removeListing(i: Int, platform: String) = updateHouse(i) {
        it.copy(listings = it.listings.filter { l -> l.platform != platform })
    }

    fun addLinks(text: String = linkDraft) {
        val links = splitLinks(text)
        // Ignored while an import is running, so two batches never overlap.
        if (links.isEmpty() || importing) return
        // I link-annuncio si importano; un link-calendario entra da solo nella casa
        // quando ce n'è una sola, altrimenti si aggiunge al passo Canali.
        val rifiuti = mutableListOf<String>()
        var conAnnuncio = mutableListOf<String>()
        for (link in links) {
            // Links are checked in this order: https first, then listing shape, then an OTA page,
            // then a known calendar channel. The first rule that matches decides.
            if (!isHttpsLink(link)) {
                rifiuti += "«${link.take(40)}» non è un link https"
                continue
            }
            if (looksLikeListingLink(link)) {
                conAnnuncio.add(link)
                continue
            }
            if (IcalLinkShape.isOTAPage(link)) {
                rifiuti += "«${link.take(40)}» non è il link dell'annuncio né del " +
                    "calendario: incolla l'indirizzo della pagina dell'annuncio. " +
                    "Booking.com e Airbnb li colleghi direttamente al passo Canali"
                continue
            }
            val canale = icalChannel(link)
            if (canale == null) {
                rifiuti += "Non riconosco questo link: incolla l'indirizzo dell'annuncio"
                continue
            }
            // Calendar links are only placed automatically when there is exactly one house.
            if (form.houses.size != 1) {
                rifiuti += "Con più case, il calendario si aggiunge al passo dei canali, " +
                    "sotto la casa giusta"
                continue
            }
            // Adds the link under its channel in icals (replacing any earlier link for it), sets
            // that channel's mode to "ical", and adds it to extraChannels unless channels already
            // has it.
            updateHouse(0) {
                it.copy(
                    icals = it.icals + (canale to link),
                    modes = it.modes + (canale to "ical"),
                    extraChannels = if (it.channels.contains(canale)) it.extraChannels
                        else it.extraChannels + canale,
                )
            }
        }
        // Limits the total to 20 houses. With 17 houses and 5 listing links, 22 > 20, so only the
        // first 3 links are kept. maxOf prevents a negative count.
        if (conAnnuncio.size + form.houses.size > 20) {
            rifiuti += "Al massimo 20 case qui: le altre le aggiungi dal gestionale"
            conAnnuncio = conAnnuncio.take(maxOf(0, 20 - form.houses.size)).toMutableList()
        }
        // With nothing to import, the messages are shown at once and importing is never set.
        if (conAnnuncio.isEmpty()) {
            finishLinks(text, rifiuti); return
        }
        importing = true
        viewModelScope.launch {
            // Link per link ma in parallelo: uno lento non ferma gli altri.
            val results = coroutineScope {
                // importListing returns a Result, so one failure does not cancel the other links
                // in awaitAll.
                conAnnuncio.map { link -> async { backend.importListing(link) } }.awaitAll()
            }
            // Gli annunci che il cloud non legge si provano dal telefono.
            val letti = readOnDevice(results, rifiuti)
            // Cleared only after every device read has been answered.
            importing = false
            // Prima gli annunci leggibili, poi quelli da completare a mano.
            val annunci = letti.mapNotNull { it.getOrNull() }
            // Readable listings are placed before partial ones, so placeListing sees them first.
            val (leggibili, parziali) = annunci.partition { !it.partial }
            // Starts from form.houses as it is now, after the suspensions, so edits made during
            // the import are kept.
            var caseCorrenti = form.houses
            (leggibili + parziali).forEach { annuncio ->
                caseCorrenti = placeListing(caseCorrenti, annuncio)
            }
            form = form.copy(houses = caseCorrenti)
            // Failure messages are added after any device-read errors, in link order.
            letti.forEach { r ->
                r.onFailure { e -> rifiuti += e.message ?: "Annuncio non leggibile: compila a mano" }
            }
            finishLinks(text, rifiuti)
        }
    }

    /** Il testo resta nella casella solo se qualcosa non è andato. */
    private fun finishLinks(text: String, rifiuti: List<String>) {
        // On full success the box is emptied. Otherwise the pasted text stays and every message is
        // shown, one per line.
        linkDraft = if (rifiuti.isEmpty()) "" else text
        linkError = if (rifiuti.isEmpty()) null else rifiuti.joinToString("\n")
    }

    // === Canali ===

    val nativeClient: NativeChannelsClient get() =
        nativeClientFor(session?.accessToken ?: "")

    fun nativeLinked(houseId: String, ota: NativeOTA) {
        // Adds the OTA to the house's set. A duplicate leaves the set unchanged.
        linkedNative = linkedNative + (houseId to ((linkedNative[houseId] ?: emptySet()) + ota))
    }
    fun clearIcalError(houseId: String) { icalErrors = icalErrors - houseId }

    // While it runs, icalWorking holds the house id, which canContinue receives as in progress. A
    // null reply from the client means success. On success the platform is added to linkedIcal and
    // true is returned. A rejection stores the message in icalErrors and returns false. A success
    // does not clear an earlier error for that house.
    suspend fun connectIcal(houseId: String, propertyId: String, platform: String, link: String): Boolean {
        icalWorking = houseId
        try {
            val errore = nativeClient.connectIcal(propertyId, platform, link)
            return if (errore != null) { icalErrors = icalErrors + (houseId to errore); false }
            else {
                linkedIcal = linkedIcal + (houseId to ((linkedIcal[houseId] ?: emptySet()) + platform))
                true
            }
        } finally {
            // Cleared in finally, so an exception from the client does not leave a link showing as
            // in progress.
            icalWorking = null
        }
    }
}
