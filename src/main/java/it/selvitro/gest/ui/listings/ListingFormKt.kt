package it.selvitro.gest.ui.listings

import it.selvitro.gest.data.model.ListingDetailDTO
import it.selvitro.gest.data.model.ListingHighlightDTO
import it.selvitro.gest.data.model.ListingPatchBody
import it.selvitro.gest.data.model.ListingPatchField
import it.selvitro.gest.data.model.ListingSeasonDTO
import it.selvitro.gest.data.model.ListingSeasonPeriodDTO
import it.selvitro.gest.data.model.ListingSleepingRowDTO
import it.selvitro.gest.data.model.PhotoDTO
import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.floor
import kotlin.math.max

// ---------- Option catalogs (backend value → UI label) ----------

val safetyOptions: List<Pair<String, String>> = listOf(
    "Smoke detector" to "Rilevatore di fumo",
    "Carbon monoxide detector" to "Rilevatore di monossido di carbonio",
    "Fire extinguisher" to "Estintore",
    "First aid kit" to "Kit di pronto soccorso",
    "Security camera" to "Telecamera di sicurezza",
    "Lock on bedroom door" to "Serratura in camera da letto",
)

/**
 * The first value of each pair is the one sent, and seedForm falls back to "moderate" from this
 * list.
 */
val cancellationOptions: List<Pair<String, String>> = listOf(
    "flexible" to "Flessibile",
    "moderate" to "Moderata",
    "strict" to "Rigida",
)

/**
 * seedForm falls back to "request" from this list.
 */
val bookingModeOptions: List<Pair<String, String>> = listOf(
    "instant" to "Immediata",
    "request" to "Su richiesta",
)

/**
 * The counter is process-wide and atomic, so ids stay unique across threads. The first id handed
 * out is 1001.
 */
private val rowIds = AtomicLong(1000)

/** Allocate a fresh row id for a newly added season/period/highlight/room. */
fun newRowId(): Long = rowIds.incrementAndGet()

// ---------- Pure parsing helpers ----------

/** Parse a money field: tolerates an Italian decimal comma and trims whitespace. */
fun parsePrice(text: String): Double? {
    // "12,50" becomes 12.5. A grouped amount like "1.200,50" turns into "1.200.50" and fails to
    // parse.
    val cleaned = text.trim().replace(',', '.')
    if (cleaned.isEmpty()) return null
    val v = cleaned.toDoubleOrNull() ?: return null
    return if (v < 0 || v.isInfinite() || v.isNaN()) null else v
}

/** Same as [parsePrice] but capped at 100 for percentages (weekly/monthly discount). */
fun parsePercent(text: String): Double? {
    val v = parsePrice(text) ?: return null
    // 100 is accepted and 100.5 is rejected, so the range is 0..100 inclusive.
    return if (v > 100) null else v
}

/**
 * Format a money value for a text field: whole values drop the trailing `.0`,
 * other values use the shortest decimal string without trailing zeros.
 */
fun priceText(v: Double): String {
    val bd = BigDecimal.valueOf(v)
    // Callers must pass a finite value: BigDecimal.valueOf throws on NaN or infinity. For example,
    // 80.0 gives "80", 12.50 gives "12.5" and 0.1 gives "0.1".
    return if (v % 1.0 == 0.0) bd.toBigInteger().toString() else bd.stripTrailingZeros().toPlainString()
}

// ---------- Seasonal date validation ----------

/** Validates an `MM-DD` calendar date. */
fun isValidMonthDayText(s: String): Boolean {
    // Parts must be zero-padded: "6-15" is rejected, and "06-15" is accepted.
    if (s.length != 5 || s[2] != '-') return false
    val mm = s.substring(0, 2)
    val dd = s.substring(3)
    if (!mm.all { it.isDigit() } || !dd.all { it.isDigit() }) return false
    val m = mm.toInt()
    val d = dd.toInt()
    // With no year, February allows 29, so "02-29" is always valid.
    val maxDays = intArrayOf(31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
    return m in 1..12 && d in 1..maxDays[m - 1]
}

/** Normalize an `HH:MM` (or `H:MM`) time into `HH:MM`, or null if invalid. */
fun normalizeTime(raw: String?): String? {
    if (raw == null) return null
    // Parts after the second are ignored, so "10:30:00" becomes "10:30". Trimmed single digits are
    // padded, so " 9:5" becomes "09:05".
    val parts = raw.split(":")
    if (parts.size < 2) return null
    val h = parts[0].trim().toIntOrNull() ?: return null
    val m = parts[1].trim().toIntOrNull() ?: return null
    if (h !in 0..23 || m !in 0..59) return null
    // Locale.ROOT keeps the digits ASCII whatever the device locale.
    return String.format(Locale.ROOT, "%02d:%02d", h, m)
}

/** Split a comma-separated amenity line into trimmed, non-empty items. */
fun parseList(text: String): List<String> =
    text.split(',').map { it.trim() }.filter { it.isNotEmpty() }

// ---------- Seed ----------

/** Seed the form from a loaded listing. */
fun seedForm(d: ListingDetailDTO): ListingForm {
    val knownSafety = safetyOptions.map { it.first }.toSet()
    // guests is raised to at least 1. maxStay shows 30 as its starting value when no maximum is
    // stored, with hasMaxStay off.
    return ListingForm(
        title = d.title,
        description = d.description.orEmpty(),
        amenitiesText = d.amenities.joinToString(", "),
        guests = maxOf(d.guests, 1),
        bedrooms = d.bedrooms,
        beds = d.beds ?: 0,
        bathrooms = d.bathrooms,
        pricePerNightText = priceText(d.pricePerNight),
        cleaningFeeText = priceText(d.cleaningFee ?: 0.0),
        touristTaxText = priceText(d.touristTax ?: 0.0),
        extraGuestFeeText = priceText(d.extraGuestFee ?: 0.0),
        extraGuestThreshold = d.extraGuestThreshold ?: 0,
        securityDepositText = priceText(d.securityDeposit ?: 0.0),
        lateCheckinFeeText = priceText(d.lateCheckinFee ?: 0.0),
        weeklyDiscountText = priceText(d.weeklyDiscount ?: 0.0),
        monthlyDiscountText = priceText(d.monthlyDiscount ?: 0.0),
        minStay = d.minStay ?: 1,
        hasMaxStay = d.maxStay != null,
        maxStay = d.maxStay ?: 30,
        houseRules = d.houseRules.orEmpty(),
        checkInStart = normalizeTime(d.checkInStart) ?: "15:00",
        checkInEnd = normalizeTime(d.checkInEnd) ?: "20:00",
        checkOut = normalizeTime(d.checkOut) ?: "10:00",
        cancellationPolicy = d.cancellationPolicy ?: "moderate",
        bookingMode = d.bookingMode ?: "request",
        seasons = if (d.seasonalPricing.isEmpty()) defaultSeasons() else d.seasonalPricing.map {
            // Every season and every period gets its own new id from the shared counter.
            SeasonForm(newRowId(), it.name, priceText(it.price), it.periods.map { p -> SeasonPeriodForm(newRowId(), p.from, p.to) })
        },
        highlights = d.highlights.map { HighlightForm(newRowId(), it.title, it.subtitle, it.icon) },
        safetySelected = d.safetyFeatures.toSet(),
        extraSafetyOptions = d.safetyFeatures.filter { it !in knownSafety },
        sleepingRows = d.sleepingArrangements.map { SleepingRowForm(newRowId(), it.room, it.beds) },
        typeValue = d.type ?: "apartment",
        addressStreet = d.addressStreet.orEmpty(),
        addressCity = d.city.orEmpty(),
        addressZip = d.addressZip.orEmpty(),
        addressProvince = d.addressProvince.orEmpty(),
        cinCode = d.cinCode.orEmpty(),
    )
}

/**
 * Prices are blank, so these seasons pass validation and are not sent until a price is typed. The
 * low season runs from 11-01 to 03-31, crossing the year end.
 */
private fun defaultSeasons(): List<SeasonForm> = listOf(
    SeasonForm(newRowId(), "high", "", listOf(SeasonPeriodForm(newRowId(), "06-15", "09-15"))),
    SeasonForm(newRowId(), "mid", "", listOf(SeasonPeriodForm(newRowId(), "04-01", "06-14"), SeasonPeriodForm(newRowId(), "09-16", "10-31"))),
    SeasonForm(newRowId(), "low", "", listOf(SeasonPeriodForm(newRowId(), "11-01", "03-31"))),
)

// ---------- Validation ----------

/** Base section: title non-empty + main money fields valid. */
fun baseFieldsValid(f: ListingForm): Boolean {
    // Empty money text fails here too, since parsePrice returns null for it, so these amounts
    // cannot be left blank.
    if (f.title.isBlank()) return false
    return parsePrice(f.pricePerNightText) != null &&
        parsePrice(f.cleaningFeeText) != null &&
        parsePrice(f.touristTaxText) != null &&
        parsePrice(f.extraGuestFeeText) != null
}

fun advancedMoneyValid(f: ListingForm): Boolean =
    parsePrice(f.securityDepositText) != null && parsePrice(f.lateCheckinFeeText) != null

fun discountsValid(f: ListingForm): Boolean =
    parsePercent(f.weeklyDiscountText) != null && parsePercent(f.monthlyDiscountText) != null

fun seasonsValid(f: ListingForm): Boolean = f.seasons.all { s ->
    if (s.priceText.isBlank()) return@all true // blank = season not used (skipped on send)
    val price = parsePrice(s.priceText) ?: return@all false
    // A zero-price season skips the period check, because sentSeasons drops it and its periods are
    // never sent.
    if (price == 0.0) true
    else s.periods.all { isValidMonthDayText(it.from) && isValidMonthDayText(it.to) }
}

fun listingCanSubmit(f: ListingForm): Boolean =
    baseFieldsValid(f) && advancedMoneyValid(f) && discountsValid(f) && seasonsValid(f)

/** Human-readable list of what blocks send (empty when [listingCanSubmit]). */
fun validationMessages(f: ListingForm): List<String> {
    // There is one message per failed check, in the same order as listingCanSubmit.
    val out = mutableListOf<String>()
    if (!baseFieldsValid(f)) out.add("Controlla titolo e importi: il titolo non può essere vuoto e ogni importo deve essere un numero valido.")
    if (!advancedMoneyValid(f)) out.add("Controlla cauzione e check-in tardivo (Prezzi avanzati): ogni importo deve essere un numero valido.")
    if (!discountsValid(f)) out.add("Gli sconti settimanale e mensile devono essere percentuali fra 0 e 100.")
    if (!seasonsValid(f)) out.add("Controlla le tariffe stagionali: prezzo valido e periodi nel formato MM-GG (es. 06-15).")
    return out
}

// ---------- Outbound value builders ----------

fun sentSeasons(f: ListingForm): List<ListingSeasonDTO> = f.seasons.mapNotNull { s ->
    val p = parsePrice(s.priceText)
    // A blank, unparseable or zero price drops the whole season, periods included. This matches
    // the seasons that seasonsValid lets through unchecked.
    if (p == null || p <= 0) null
    else ListingSeasonDTO(s.name, p, s.periods.map { ListingSeasonPeriodDTO(it.from, it.to) })
}

/**
 * A highlight with both title and subtitle blank is not sent.
 */
fun sentHighlights(f: ListingForm): List<ListingHighlightDTO> =
    f.highlights.filter { it.title.isNotBlank() || it.subtitle.isNotBlank() }
        .map { ListingHighlightDTO(it.title, it.subtitle, it.icon) }

fun sentSafetyFeatures(f: ListingForm): List<String> {
    // Output order is catalog entries first, then the extras in their loaded order, keeping only
    // the selected ones.
    val options = safetyOptions.map { it.first } + f.extraSafetyOptions
    return options.filter { it in f.safetySelected }
}

/**
 * A row with both room and beds blank is not sent.
 */
fun sentSleepingRows(f: ListingForm): List<ListingSleepingRowDTO> =
    f.sleepingRows.filter { it.room.isNotBlank() || it.beds.isNotBlank() }
        .map { ListingSleepingRowDTO(it.room, it.beds) }

// ---------- Send payload ----------

/** Generic changed-field patch rule. */
private fun <T> changed(now: T, before: T, value: () -> ListingPatchField<T>): ListingPatchField<T> =
    if (now != before) value() else ListingPatchField.Omitted

/**
 * Only an empty string clears the field. Whitespace-only text is sent as a Value.
 */
private fun textOrNull(now: String, before: String): ListingPatchField<String> =
    changed(now, before) { if (now.isEmpty()) ListingPatchField.Null else ListingPatchField.Value(now) }

/**
 * Whitespace-only text clears the field, but a Value carries the untrimmed text, while applied()
 * stores the trimmed text.
 */
private fun trimmedOrNull(now: String, before: String): ListingPatchField<String> =
    changed(now, before) { if (now.isBlank()) ListingPatchField.Null else ListingPatchField.Value(now) }

/**
 * A changed amount that does not parse is omitted rather than sent as null, so the stored amount
 * is kept. For example, "12,5" sends 12.5, while "" or "abc" sends nothing.
 */
private fun money(now: String, before: String, parse: (String) -> Double?): ListingPatchField<Double> =
    if (now != before) parse(now)?.let { ListingPatchField.Value(it) } ?: ListingPatchField.Omitted
    else ListingPatchField.Omitted

private fun int_(now: Int, before: Int): ListingPatchField<Int> =
    changed(now, before) { ListingPatchField.Value(now) }

private fun str(now: String, before: String): ListingPatchField<String> =
    changed(now, before) { ListingPatchField.Value(now) }

/**
 * Build the minimal diff between [f] and [saved]:
 * omitted = unchanged; explicit-null = cleared; value = changed.
 */
fun buildPatch(f: ListingForm, saved: ListingForm): ListingPatchBody {
    // Any change to the toggle or the number counts. With hasMaxStay off, the patch always sends
    // Null, even if only maxStay moved, for example from 30 to 45.
    val maxStay = if (f.hasMaxStay != saved.hasMaxStay || f.maxStay != saved.maxStay) {
        if (f.hasMaxStay) ListingPatchField.Value(f.maxStay) else ListingPatchField.Null
    } else ListingPatchField.Omitted

    // Amenities are compared as raw text, so changing only the spacing, as in "a,b" versus "a, b",
    // still sends the same list.
    return ListingPatchBody(
        title = str(f.title, saved.title),
        description = textOrNull(f.description, saved.description),
        pricePerNight = money(f.pricePerNightText, saved.pricePerNightText, ::parsePrice),
        cleaningFee = money(f.cleaningFeeText, saved.cleaningFeeText, ::parsePrice),
        touristTax = money(f.touristTaxText, saved.touristTaxText, ::parsePrice),
        extraGuestFee = money(f.extraGuestFeeText, saved.extraGuestFeeText, ::parsePrice),
        extraGuestThreshold = int_(f.extraGuestThreshold, saved.extraGuestThreshold),
        minStay = int_(f.minStay, saved.minStay),
        maxStay = maxStay,
        guests = int_(f.guests, saved.guests),
        bedrooms = int_(f.bedrooms, saved.bedrooms),
        beds = int_(f.beds, saved.beds),
        bathrooms = int_(f.bathrooms, saved.bathrooms),
        houseRules = textOrNull(f.houseRules, saved.houseRules),
        checkInStart = str(f.checkInStart, saved.checkInStart),
        checkInEnd = str(f.checkInEnd, saved.checkInEnd),
        checkOut = str(f.checkOut, saved.checkOut),
        cancellationPolicy = str(f.cancellationPolicy, saved.cancellationPolicy),
        bookingMode = str(f.bookingMode, saved.bookingMode),
        amenities = if (f.amenitiesText != saved.amenitiesText)
            ListingPatchField.Value(parseList(f.amenitiesText)) else ListingPatchField.Omitted,
        seasonalPricing = if (f.seasons != saved.seasons)
            ListingPatchField.Value(sentSeasons(f)) else ListingPatchField.Omitted,
        securityDeposit = money(f.securityDepositText, saved.securityDepositText, ::parsePrice),
        lateCheckinFee = money(f.lateCheckinFeeText, saved.lateCheckinFeeText, ::parsePrice),
        weeklyDiscount = money(f.weeklyDiscountText, saved.weeklyDiscountText, ::parsePercent),
        monthlyDiscount = money(f.monthlyDiscountText, saved.monthlyDiscountText, ::parsePercent),
        highlights = if (f.highlights != saved.highlights)
            ListingPatchField.Value(sentHighlights(f)) else ListingPatchField.Omitted,
        safetyFeatures = if (f.safetySelected != saved.safetySelected)
            ListingPatchField.Value(sentSafetyFeatures(f)) else ListingPatchField.Omitted,
        sleepingArrangements = if (f.sleepingRows != saved.sleepingRows)
            ListingPatchField.Value(sentSleepingRows(f)) else ListingPatchField.Omitted,
        type = str(f.typeValue, saved.typeValue),
        addressStreet = trimmedOrNull(f.addressStreet, saved.addressStreet),
        addressCity = trimmedOrNull(f.addressCity, saved.addressCity),
        addressZip = trimmedOrNull(f.addressZip, saved.addressZip),
        addressProvince = trimmedOrNull(f.addressProvince, saved.addressProvince),
        cinCode = trimmedOrNull(f.cinCode, saved.cinCode),
    )
}

/**
 * Apply the saved-shape values onto [d] for the optimistic post-save state:
 * numeric parse-or-preserve fields fall back to the current value, while
 * cleared text fields become null.
 */
fun applied(f: ListingForm, d: ListingDetailDTO): ListingDetailDTO = d.copy(
    title = f.title,
    description = f.description.takeIf { it.isNotEmpty() },
    amenities = parseList(f.amenitiesText),
    pricePerNight = parsePrice(f.pricePerNightText) ?: d.pricePerNight,
    cleaningFee = parsePrice(f.cleaningFeeText) ?: d.cleaningFee,
    touristTax = parsePrice(f.touristTaxText) ?: d.touristTax,
    extraGuestFee = parsePrice(f.extraGuestFeeText) ?: d.extraGuestFee,
    extraGuestThreshold = f.extraGuestThreshold,
    securityDeposit = parsePrice(f.securityDepositText) ?: d.securityDeposit,
    lateCheckinFee = parsePrice(f.lateCheckinFeeText) ?: d.lateCheckinFee,
    weeklyDiscount = parsePercent(f.weeklyDiscountText) ?: d.weeklyDiscount,
    monthlyDiscount = parsePercent(f.monthlyDiscountText) ?: d.monthlyDiscount,
    minStay = f.minStay,
    maxStay = if (f.hasMaxStay) f.maxStay else null,
    houseRules = f.houseRules.takeIf { it.isNotEmpty() },
    checkInStart = f.checkInStart,
    checkInEnd = f.checkInEnd,
    checkOut = f.checkOut,
    cancellationPolicy = f.cancellationPolicy,
    bookingMode = f.bookingMode,
    seasonalPricing = sentSeasons(f),
    highlights = sentHighlights(f),
    safetyFeatures = sentSafetyFeatures(f),
    sleepingArrangements = sentSleepingRows(f),
    type = f.typeValue,
    guests = f.guests,
    bedrooms = f.bedrooms,
    beds = f.beds,
    bathrooms = f.bathrooms,
    addressStreet = f.addressStreet.trim().takeIf { it.isNotEmpty() },
    city = f.addressCity.trim().takeIf { it.isNotEmpty() },
    addressZip = f.addressZip.trim().takeIf { it.isNotEmpty() },
    addressProvince = f.addressProvince.trim().takeIf { it.isNotEmpty() },
    cinCode = f.cinCode.trim().takeIf { it.isNotEmpty() },
)

// ---------- Pure decision helpers (status machine + copy) ----------

/** Publish shown unless already `published` or `active`. */
fun canPublish(status: String): Boolean = status != "published" && status != "active"

/** Optimistic status before the canonical detail re-fetch lands. */
fun optimisticStatus(action: String): String = if (action == "publish") "published" else "paused"

/** Live guest-page URL — only when the listing is active/published. */
fun guestPreviewUrl(d: ListingDetailDTO): String? {
    // The location segment is skipped when locationSlug is null or empty.
    if (d.status != "active" && d.status != "published") return null
    val loc = d.locationSlug?.takeIf { it.isNotEmpty() }
    return buildString {
        append("https://stays.example/it/stays/")
        if (loc != null) append("$loc/")
        append(d.slug)
    }
}

/** Humanized seasonal-pricing label. */
fun seasonLabel(name: String): String = when (name) {
    "high" -> "Alta stagione"
    "mid" -> "Media stagione"
    "low" -> "Bassa stagione"
    else -> name.replaceFirstChar { it.titlecase(Locale.ITALIAN) }
}

/** Resolve a backend value to its Italian label, falling back to the raw value. */
fun optionLabel(options: List<Pair<String, String>>, value: String): String =
    options.firstOrNull { it.first == value }?.second
        ?: value.ifEmpty { "—" }.replaceFirstChar { it.titlecase(Locale.ITALIAN) }

/** Photo dialog title, e.g. "Foto 3 di 8". */
fun photoDialogTitle(index: Int, count: Int): String =
    "Foto ${index + 1} di $count${if (index == 0) " — copertina" else ""}"

// ---------- Pure photo helpers ----------

/**
 * Move the photo identified by [url] to [to] (clamped). Returns the new ordered
 * list with position re-normalized, or null when the url is missing / the move
 * is a no-op.
 */
fun movePhoto(photos: List<PhotoDTO>, url: String, to: Int): List<PhotoDTO>? {
    val from = photos.indexOfFirst { it.url == url }
    // This must run before coerceIn: with an empty list, coerceIn(0, -1) would throw, but
    // indexOfFirst has already returned -1 here.
    if (from < 0) return null
    // A target past either end is clamped. For example, to = 10 with 4 photos moves the photo to
    // index 3.
    val idx = to.coerceIn(0, photos.size - 1)
    if (idx == from) return null
    val copy = photos.toMutableList()
    val item = copy.removeAt(from)
    copy.add(idx, item)
    // position is rewritten to 0..n-1, so index 0 is the cover.
    return copy.mapIndexed { i, p -> p.copy(position = i) }
}

/**
 * Remove the photo identified by [url], re-normalizing position so the new
 * cover (index 0) is implicit.
 */
fun removePhoto(photos: List<PhotoDTO>, url: String): List<PhotoDTO> =
    photos.filter { it.url != url }.mapIndexed { i, p -> p.copy(position = i) }

// ---------- Photo sizing / compression decision ----------

/** Largest JPEG body accepted by [pickJpegQuality]. */
private const val PHOTO_MAX_BYTES: Long = 3L * 1024 * 1024

/** Default cap for the longest edge, in px. */
private const val PHOTO_MAX_EDGE: Int = 2048

/**
 * Target dimensions after capping the longest edge at [maxSide], preserving
 * aspect (floor). Returns the original size unchanged when already small enough.
 */
fun downscaledSize(w: Int, h: Int, maxSide: Int = PHOTO_MAX_EDGE): Pair<Int, Int> {
    // For example, 4000×3000 with maxSide 2048 gives a ratio of 0.512, so the result is 2048×1536.
    // Flooring can bring a very thin side to 0: 10000×3 gives 2048×0.
    val longest = max(w, h)
    if (longest <= maxSide) return w to h
    val ratio = maxSide.toDouble() / longest
    return floor(w * ratio).toInt() to floor(h * ratio).toInt()
}

/**
 * Given [sizeAt] (JPEG byte size of the already-resized image at a quality),
 * return the highest quality in (80, 60, 45) whose output fits under
 * [PHOTO_MAX_BYTES], or null when even the lowest still exceeds it.
 */
fun pickJpegQuality(sizeAt: (Int) -> Int): Int? =
    listOf(80, 60, 45).firstOrNull { sizeAt(it) <= PHOTO_MAX_BYTES }
