/**
 * The stand-ins' in-memory store (not part of the app): users, organizations, properties,
 * bookings, messages, channels, cleaning, supplies, reviews and settings, loaded from the one seed
 * file `stubs/seed.json` and changed by the writes. In the seed a string `"@N"` is the date N days
 * from today (Rome), `"@NTHH:MM"` that day's instant, and `"$BASE/..."` a URL on the stand-in
 * server, so the data stays current.
 */
package it.selvitro.stubs

import it.selvitro.gest.data.model.AccountingCostsDTO
import it.selvitro.gest.data.model.AccountingRuleDTO
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.data.model.CalendarDayDTO
import it.selvitro.gest.data.model.ChannelKey
import it.selvitro.gest.data.model.CityTaxReportResponse
import it.selvitro.gest.data.model.CleaningTaskDTO
import it.selvitro.gest.data.model.ListingDetailDTO
import it.selvitro.gest.data.model.ManagementConfigDTO
import it.selvitro.gest.data.model.MessageRowDTO
import it.selvitro.gest.data.model.OtaThreadDTO
import it.selvitro.gest.data.model.ProfileDTO
import it.selvitro.gest.data.model.StayGuestDTO
import it.selvitro.gest.data.model.StayOpsDTO
import it.selvitro.gest.data.model.SupplyItemDTO
import it.selvitro.gest.data.model.TodoDTO
import it.selvitro.gest.data.model.gestJson
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

val ROME: ZoneId = ZoneId.of("Europe/Rome")
fun today(): LocalDate = LocalDate.now(ROME)
fun nowIso(): String = Instant.now().toString()
fun date(iso: String): LocalDate = LocalDate.parse(iso.take(10))

@Serializable
class User(
    val id: String,
    val email: String,
    var password: String,
    val fullName: String,
    var orgId: String? = null,
    var confirmed: Boolean = true,
    /** Social providers (google, apple) this account signs in with. */
    val providers: List<String> = emptyList(),
    var profile: ProfileDTO = ProfileDTO(),
)

@Serializable
class Org(val id: String, val name: String, val vatNumber: String? = null, val contactEmail: String? = null)

@Serializable
class Property(
    var listing: ListingDetailDTO,
    var orgId: String? = null,
    val ownerUserId: String? = null,
    val photos: MutableList<String> = mutableListOf(),
    var costs: AccountingCostsDTO = AccountingCostsDTO(),
    var rules: List<AccountingRuleDTO> = emptyList(),
    var management: ManagementConfigDTO = ManagementConfigDTO(),
    /** Days with their own availability, price or minimum stay. */
    val days: MutableList<CalendarDayDTO> = mutableListOf(),
    /** City-tax report status by month (YYYY-MM). */
    val cityTaxStatus: MutableMap<String, CityTaxReportResponse.Status> = mutableMapOf(),
    /** Listing pages imported into this property. */
    val importLinks: MutableList<String> = mutableListOf(),
) {
    val id: String get() = listing.id
    val title: String get() = listing.title
    fun rule(channel: String): AccountingRuleDTO? = rules.firstOrNull { it.channel == channel }
}

@Serializable
class Booking(
    val id: String,
    val propertyId: String,
    /** airbnb, booking, vrbo, direct, ... */
    val channel: String,
    val source: String? = null,
    val guestName: String? = null,
    val guestEmail: String? = null,
    val guestPhone: String? = null,
    val guestLanguage: String? = null,
    val guestCountry: String? = null,
    val dateStart: String,
    val dateEnd: String,
    val guests: Int? = null,
    val adults: Int? = null,
    val children: Int? = null,
    val priceTotal: Double? = null,
    var status: String = "confirmed",
    var paymentStatus: String? = null,
    var notes: String? = null,
    val confirmationCode: String? = null,
    val reservationUrl: String? = null,
    val arrivalTime: String? = null,
    val requests: String? = null,
    val createdAt: String? = null,
    var ops: StayOpsDTO? = null,
    var guestRows: List<StayGuestDTO> = emptyList(),
) {
    val nights: Int get() = ChronoUnit.DAYS.between(date(dateStart), date(dateEnd)).toInt()
    val key: ChannelKey get() = ChannelKey.from(channel)
    val active: Boolean get() = status != "cancelled"
    /** Whether the stay takes the night of [d]. */
    fun covers(d: LocalDate): Boolean = d.toString() >= dateStart && d.toString() < dateEnd
}

@Serializable
class Conversation(
    val id: String,
    val propertyId: String,
    val bookingId: String? = null,
    val guestName: String? = null,
    val createdAt: String,
    val messages: MutableList<MessageRowDTO> = mutableListOf(),
)

@Serializable
class OtaThread(
    val id: String,
    val provider: String,
    val propertyId: String,
    val guestName: String? = null,
    val title: String? = null,
    val closed: Boolean = false,
    var unread: Int = 0,
    val messages: MutableList<OtaThreadDTO.Message> = mutableListOf(),
)

@Serializable
class Channel(
    val id: String,
    val propertyId: String,
    val platform: String,
    var enabled: Boolean = true,
    val icalImportUrl: String? = null,
    val externalListingUrl: String? = null,
    var syncStatus: String? = null,
    var syncError: String? = null,
    var lastSyncAt: String? = null,
    val icalLinkIssue: String? = null,
    /** Connected through the channel's own API (Airbnb/Booking direct connect), not iCal. */
    val native: Boolean = false,
    /** Direct connect: pending (authorization under way) or connected. */
    var state: String = "connected",
    var token: String? = null,
)

@Serializable
class SyncRun(
    val id: String,
    val channelId: String? = null,
    val propertyId: String,
    val platform: String,
    val syncType: String = "ical",
    val status: String,
    val outcome: String,
    val eventsFound: Int = 0,
    val bookingsCreated: Int = 0,
    val bookingsCancelled: Int = 0,
    val datesBlocked: Int = 0,
    val datesUnblocked: Int = 0,
    val errorMessage: String? = null,
    val durationMs: Int? = null,
    val createdAt: String,
)

/** What the host's accounts on the channels hold, for the direct connect. */
@Serializable
class OtaAccounts(
    val airbnbListings: List<JsonObject> = emptyList(),
    /** Booking.com hotel id → its rooms (`roomCode`, `rateCode`, `title`). */
    val bookingHotels: Map<String, List<JsonObject>> = emptyMap(),
)

@Serializable
class Supply(val orgId: String, var item: SupplyItemDTO)

@Serializable
class UpdateOffer(var versionCode: Int, var versionName: String)

@Serializable
class Store(
    val users: MutableList<User>,
    val orgs: MutableList<Org>,
    val properties: MutableList<Property>,
    val bookings: MutableList<Booking>,
    val conversations: MutableList<Conversation> = mutableListOf(),
    val otaThreads: MutableList<OtaThread> = mutableListOf(),
    val channels: MutableList<Channel> = mutableListOf(),
    val syncRuns: MutableList<SyncRun> = mutableListOf(),
    val cleaning: MutableList<CleaningTaskDTO> = mutableListOf(),
    val supplies: MutableList<Supply> = mutableListOf(),
    /** ReviewRowDTO objects without `propertyTitle`. */
    val reviews: List<JsonObject> = emptyList(),
    val otaAccounts: OtaAccounts = OtaAccounts(),
    /** To-do states by organization id. */
    val todoStates: MutableMap<String, MutableList<TodoDTO.State>> = mutableMapOf(),
    val update: UpdateOffer = UpdateOffer(10, "1.0"),
) {
    @Transient val auth = Sessions()
    /** Bytes of uploaded photos by path. */
    @Transient val files = mutableMapOf<String, ByteArray>()
    @Transient private var seq = 1000
    /** Rows per page of `GET bookings`. */
    @Transient var bookingsPageSize = 20
    /** While true the server drops every request unanswered, as an unreachable network. */
    @Transient var offline = false

    fun newId(prefix: String) = "$prefix-${++seq}"

    fun user(id: String): User? = users.firstOrNull { it.id == id }
    fun props(orgId: String): List<Property> = properties.filter { it.orgId == orgId }
    fun property(orgId: String, id: String): Property =
        props(orgId).firstOrNull { it.id == id } ?: throw Fail(404, "Alloggio non trovato.")
    fun propertyOf(b: Booking): Property = properties.first { it.id == b.propertyId }
    fun bookings(orgId: String): List<Booking> {
        val ids = props(orgId).map { it.id }.toSet()
        return bookings.filter { it.propertyId in ids }
    }
    fun booking(orgId: String, id: String): Booking =
        bookings(orgId).firstOrNull { it.id == id } ?: throw Fail(404, "Prenotazione non trovata.")

    fun newProperty(
        orgId: String?, ownerUserId: String?, title: String,
        city: String? = null, type: String? = null, guests: Int? = null, price: Double? = null,
    ): Property {
        val id = newId("p")
        val slug = title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-') + "-" + id.substringAfter('-')
        val listing = ListingDetailDTO(
            id = id, slug = slug, status = "draft", city = city, title = title, pricePerNight = price ?: 0.0,
            guests = guests ?: 2, bedrooms = 1, bathrooms = 1, amenities = emptyList(), seasonalPricing = emptyList(),
            highlights = emptyList(), safetyFeatures = emptyList(), sleepingArrangements = emptyList(), type = type,
        )
        return Property(listing, orgId, ownerUserId).also { properties += it }
    }

    fun row(b: Booking) = BookingRowDTO(
        b.id, b.propertyId, propertyOf(b).title, b.key, b.source ?: b.channel, b.guestName,
        b.dateStart, b.dateEnd, b.nights, b.guests, b.priceTotal, b.status,
    )

    companion object {
        /** Loads the seed file, resolving `@N` dates and `$BASE` URLs. */
        fun load(base: String): Store {
            val file = File(System.getProperty("gest.stubs.seed", "stubs/seed.json"))
            val tree = resolve(gestJson.parseToJsonElement(file.readText()), today(), base)
            return gestJson.decodeFromJsonElement(serializer(), tree)
        }

        private fun resolve(e: JsonElement, today: LocalDate, base: String): JsonElement = when (e) {
            is JsonObject -> JsonObject(e.mapValues { resolve(it.value, today, base) })
            is JsonArray -> JsonArray(e.map { resolve(it, today, base) })
            is JsonPrimitive -> if (!e.isString) e else {
                val s = e.content
                when {
                    s.startsWith("@") -> {
                        val day = today.plusDays(s.drop(1).substringBefore('T').toLong())
                        JsonPrimitive(
                            if ('T' in s) ZonedDateTime.of(day, LocalTime.parse(s.substringAfter('T')), ROME).toInstant().toString()
                            else day.toString(),
                        )
                    }
                    s.startsWith("\$BASE") -> JsonPrimitive(base + s.removePrefix("\$BASE"))
                    else -> e
                }
            }
        }
    }
}

/** City tax of one stay under its property's settings. */
class StayTax(
    val configured: Boolean,
    val taxed: Int,
    val exempt: Int,
    val nights: Int,
    val taxedNights: Int,
    val amount: Double?,
    val estimated: Boolean,
    val collectedBy: String?,
)

fun Property.tax(b: Booking): StayTax {
    val rate = costs.cityTaxAdultNight
    val children = b.children ?: 0
    // Children count as exempt only where the property sets an exemption age.
    val exempt = if (costs.cityTaxExemptUnderAge != null) children else 0
    val taxed = (b.adults?.plus(children) ?: b.guests ?: 1) - exempt
    val taxedNights = costs.cityTaxMaxNights?.let { minOf(it, b.nights) } ?: b.nights
    return StayTax(
        configured = rate != null,
        taxed = taxed,
        exempt = exempt,
        nights = b.nights,
        taxedNights = taxedNights,
        amount = rate?.let { it * taxed * taxedNights },
        estimated = b.adults == null,
        collectedBy = rule(b.channel)?.cityTaxCollectedBy,
    )
}

fun LocalDate.month(): String = toString().take(7)

/** The days from [from] to [to], both included. */
fun days(from: LocalDate, to: LocalDate): List<LocalDate> =
    generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.toList()
