/*
 * Exposes the host app's server endpoints as suspend extension functions on GestApi. Each function
 * builds a path under the fixed prefix api/host-app and delegates to GestApi.request with the
 * serializer of the expected response. Reads go through the private get helper, which sends GET
 * with an optional query map. Writes go through send, which takes the HTTP method explicitly and
 * an optional JsonBody. Optional filters pass through queryOf, which drops null values so absent
 * filters never reach the query string. Request bodies are either typed JsonBody values paired
 * with a serializer or JsonBody.raw fed from a toJson() call, and the functions share no state
 * beyond the GestApi receiver.
 */
package it.selvitro.gest.data.api

import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.JsonBody
import it.selvitro.gest.data.model.AccountingDTO
import it.selvitro.gest.data.model.AccountingOkDTO
import it.selvitro.gest.data.model.AccountingSettingsBody
import it.selvitro.gest.data.model.AssignCleaningBody
import it.selvitro.gest.data.model.AvailabilityBody
import it.selvitro.gest.data.model.AvailabilityResponse
import it.selvitro.gest.data.model.BookingDetailDTO
import it.selvitro.gest.data.model.BookingNotesBody
import it.selvitro.gest.data.model.BookingsResponse
import it.selvitro.gest.data.model.CalendarResponse
import it.selvitro.gest.data.model.CancelBookingBody
import it.selvitro.gest.data.model.ChannelActivityResponse
import it.selvitro.gest.data.model.ChannelConnectSessionBody
import it.selvitro.gest.data.model.ChannelConnectSessionResponse
import it.selvitro.gest.data.model.ChannelPlatform
import it.selvitro.gest.data.model.ChannelsResponse
import it.selvitro.gest.data.model.CityTaxReportResponse
import it.selvitro.gest.data.model.CityTaxSendBody
import it.selvitro.gest.data.model.CityTaxStatusBody
import it.selvitro.gest.data.model.CleaningStatusBody
import it.selvitro.gest.data.model.CleaningTasksResponse
import it.selvitro.gest.data.model.ConnectChannelBody
import it.selvitro.gest.data.model.ConnectChannelResponse
import it.selvitro.gest.data.model.ConversationDetailDTO
import it.selvitro.gest.data.model.ConversationsResponse
import it.selvitro.gest.data.model.CreateBookingBody
import it.selvitro.gest.data.model.CreateBookingResponse
import it.selvitro.gest.data.model.CreateCleaningBody
import it.selvitro.gest.data.model.CreateListingBody
import it.selvitro.gest.data.model.CreateListingResponse
import it.selvitro.gest.data.model.CreateOrgBody
import it.selvitro.gest.data.model.CreateOrgResponse
import it.selvitro.gest.data.model.CreateSupplyBody
import it.selvitro.gest.data.model.DeletePhotoBody
import it.selvitro.gest.data.model.EarningsDTO
import it.selvitro.gest.data.model.GuestChatLinkDTO
import it.selvitro.gest.data.model.InboxResponse
import it.selvitro.gest.data.model.LinkBody
import it.selvitro.gest.data.model.LinkablePropertiesResponse
import it.selvitro.gest.data.model.ListingDetailDTO
import it.selvitro.gest.data.model.ListingPatchBody
import it.selvitro.gest.data.model.ListingStatusBody
import it.selvitro.gest.data.model.ListingStatusResponse
import it.selvitro.gest.data.model.ManagementConfigDTO
import it.selvitro.gest.data.model.ManagementConfigPatchBody
import it.selvitro.gest.data.model.MonthlyStatementDTO
import it.selvitro.gest.data.model.OkFlag
import it.selvitro.gest.data.model.OkResponse
import it.selvitro.gest.data.model.OpsPatch
import it.selvitro.gest.data.model.OtaThreadDTO
import it.selvitro.gest.data.model.OverviewDTO
import it.selvitro.gest.data.model.PhotosResponse
import it.selvitro.gest.data.model.ProfileDTO
import it.selvitro.gest.data.model.PropertiesResponse
import it.selvitro.gest.data.model.ReorderPhotosBody
import it.selvitro.gest.data.model.RequestSyncResponse
import it.selvitro.gest.data.model.ReviewsDTO
import it.selvitro.gest.data.model.SendMessageBody
import it.selvitro.gest.data.model.SendMessageResponse
import it.selvitro.gest.data.model.StayGuestsResponse
import it.selvitro.gest.data.model.StayOpsResponse
import it.selvitro.gest.data.model.SuppliesResponse
import it.selvitro.gest.data.model.SupplyQuantityBody
import it.selvitro.gest.data.model.TodayDTO
import it.selvitro.gest.data.model.TodoDTO
import it.selvitro.gest.data.model.TodoStateBody
import it.selvitro.gest.data.model.UpdateProfileBody
import it.selvitro.gest.data.model.UploadPhotoBody
import it.selvitro.gest.data.model.UploadPhotoResponse
import it.selvitro.gest.data.model.VerifyGuestsBody

import kotlinx.serialization.KSerializer

// ════════════════════════════════════════════════════════════════
//  HostApp — endpoint. Tutti i path sono relativi a /api/host-app.
// ════════════════════════════════════════════════════════════════

private const val HOST_APP_PATH = "api/host-app"

/**
 * Forwards to request with method "GET" and the query map and never attaches a body; the empty-map
 * default lets callers with no filters skip building one.
 */
private suspend fun <T> GestApi.get(
    path: String,
    ser: KSerializer<T>,
    query: Map<String, String> = emptyMap(),
): T = request(path, ser, "GET", query)

/**
 * T is the payload type of the body and R the decoded response type. body defaults to null, so a
 * call with no payload cannot infer T and must name both type arguments, as in send<Any?, OkFlag>.
 * body is passed by name, which leaves request's query argument at its default, so calls made
 * through send carry no query string.
 */
private suspend fun <T, R> GestApi.send(
    method: String,
    path: String,
    ser: KSerializer<R>,
    body: JsonBody<T>? = null,
): R = request(path, ser, method, body = body)

/** Costruisce i query params omettendo i null. */
private fun queryOf(vararg pairs: Pair<String, Any?>): Map<String, String> =
    pairs.mapNotNull { (k, v) -> v?.let { k to it.toString() } }.toMap()

// ── Portfolio & alloggi ──────────────────────────────────────────

suspend fun GestApi.properties(): PropertiesResponse =
    get("$HOST_APP_PATH/properties", PropertiesResponse.serializer())

/**
 * Plain GET with no query and no body; the ids it returns are the kind of value linkProperty
 * expects.
 */
suspend fun GestApi.linkableProperties(): LinkablePropertiesResponse =
    get("$HOST_APP_PATH/properties/linkable", LinkablePropertiesResponse.serializer())

/**
 * Wraps the single id in LinkBody and POSTs it; the decoded OkFlag is returned to the caller
 * without being inspected here.
 */
suspend fun GestApi.linkProperty(propertyId: String): OkFlag =
    send(
        "POST",
        "$HOST_APP_PATH/properties/link",
        OkFlag.serializer(),
        JsonBody(LinkBody.serializer(), LinkBody(propertyId)),
    )

/**
 * vatNumber and contactEmail default to null and go into CreateOrgBody unchanged, so only name is
 * required from the caller.
 */
suspend fun GestApi.createOrg(
    name: String,
    vatNumber: String? = null,
    contactEmail: String? = null,
): CreateOrgResponse =
    send(
        "POST",
        "$HOST_APP_PATH/org",
        CreateOrgResponse.serializer(),
        JsonBody(CreateOrgBody.serializer(), CreateOrgBody(name, vatNumber, contactEmail)),
    )

/**
 * Both bounds are required and built with mapOf rather than queryOf, so from and to are always
 * sent, even when they are empty strings.
 */
suspend fun GestApi.calendar(from: String, to: String): CalendarResponse =
    get("$HOST_APP_PATH/calendar", CalendarResponse.serializer(), mapOf("from" to from, "to" to to))

/**
 * The caller builds the whole AvailabilityBody; it is serialized with its own serializer and
 * POSTed without changes.
 */
suspend fun GestApi.setAvailability(body: AvailabilityBody): AvailabilityResponse =
    send(
        "POST",
        "$HOST_APP_PATH/availability",
        AvailabilityResponse.serializer(),
        JsonBody(AvailabilityBody.serializer(), body),
    )

/**
 * With date null, queryOf returns an empty map and the request has no date parameter; with a
 * value, exactly one date pair is sent.
 */
suspend fun GestApi.today(date: String? = null): TodayDTO =
    get("$HOST_APP_PATH/today", TodayDTO.serializer(), queryOf("date" to date))

// ── Gestione stay pubblico ───────────────────────────────────────

suspend fun GestApi.patchStayOps(bookingId: String, patch: OpsPatch): StayOpsResponse =
    send("PATCH", "$HOST_APP_PATH/bookings/$bookingId/ops", StayOpsResponse.serializer(), JsonBody.raw(patch.toJson()))

/**
 * Reads the guest list nested under one booking at bookings/{bookingId}/guests.
 */
suspend fun GestApi.stayGuests(bookingId: String): StayGuestsResponse =
    get("$HOST_APP_PATH/bookings/$bookingId/guests", StayGuestsResponse.serializer())

/**
 * The same Boolean either sets or clears verification; this call decodes OkResponse rather than
 * the OkFlag used by most booking actions.
 */
suspend fun GestApi.verifyStayGuests(bookingId: String, verified: Boolean): OkResponse =
    send(
        "POST",
        "$HOST_APP_PATH/bookings/$bookingId/guests/verify",
        OkResponse.serializer(),
        JsonBody(VerifyGuestsBody.serializer(), VerifyGuestsBody(verified)),
    )

// ── Prenotazioni ─────────────────────────────────────────────────

suspend fun GestApi.bookings(
    from: String? = null,
    to: String? = null,
    propertyId: String? = null,
    channel: String? = null,
    status: String? = null,
    page: Int? = null,
): BookingsResponse =
    get(
        "$HOST_APP_PATH/bookings",
        BookingsResponse.serializer(),
        queryOf(
            "from" to from,
            "to" to to,
            "propertyId" to propertyId,
            "channel" to channel,
            "status" to status,
            "page" to page,
        ),
    )

/**
 * Shares the bookings path with the list call and with createBooking; only the trailing id selects
 * a single booking.
 */
suspend fun GestApi.booking(id: String): BookingDetailDTO =
    get("$HOST_APP_PATH/bookings/$id", BookingDetailDTO.serializer())

/**
 * POSTs to the same collection path that bookings reads with GET; the body is sent exactly as the
 * caller built it.
 */
suspend fun GestApi.createBooking(body: CreateBookingBody): CreateBookingResponse =
    send(
        "POST",
        "$HOST_APP_PATH/bookings",
        CreateBookingResponse.serializer(),
        JsonBody(CreateBookingBody.serializer(), body),
    )

/**
 * No payload, so both type arguments of send are written out, with Any? standing for the absent
 * body type.
 */
suspend fun GestApi.confirmBooking(id: String): OkFlag =
    send<Any?, OkFlag>("POST", "$HOST_APP_PATH/bookings/$id/confirm", OkFlag.serializer())

/**
 * The reason is trimmed and becomes null if nothing is left. For example, "  " and "" both send no
 * reason, while " late " sends "late".
 */
suspend fun GestApi.cancelBooking(id: String, reason: String? = null): OkFlag =
    send(
        "POST",
        "$HOST_APP_PATH/bookings/$id/cancel",
        OkFlag.serializer(),
        JsonBody(
            CancelBookingBody.serializer(),
            CancelBookingBody(reason?.trim()?.takeIf { it.isNotEmpty() }),
        ),
    )

/**
 * Body-less POST like confirmBooking; the action is carried entirely by the paid path suffix.
 */
suspend fun GestApi.markBookingPaid(id: String): OkFlag =
    send<Any?, OkFlag>("POST", "$HOST_APP_PATH/bookings/$id/paid", OkFlag.serializer())

/**
 * Sends notes with PUT inside BookingNotesBody as given, so null is forwarded as is and, unlike
 * cancelBooking, no trimming or blank check is applied.
 */
suspend fun GestApi.setBookingNotes(id: String, notes: String?): OkFlag =
    send(
        "PUT",
        "$HOST_APP_PATH/bookings/$id/notes",
        OkFlag.serializer(),
        JsonBody(BookingNotesBody.serializer(), BookingNotesBody(notes)),
    )

/**
 * Body-less POST that decodes a GuestChatLinkDTO instead of a flag, so the caller gets data back
 * from the action.
 */
suspend fun GestApi.guestChat(bookingId: String): GuestChatLinkDTO =
    send<Any?, GuestChatLinkDTO>("POST", "$HOST_APP_PATH/bookings/$bookingId/guest-chat", GuestChatLinkDTO.serializer())

// ── Incassi ──────────────────────────────────────────────────────

suspend fun GestApi.earnings(year: Int? = null): EarningsDTO =
    get("$HOST_APP_PATH/earnings", EarningsDTO.serializer(), queryOf("year" to year))

// ── Dettaglio alloggio ───────────────────────────────────────────

suspend fun GestApi.createListing(body: CreateListingBody): CreateListingResponse =
    send(
        "POST",
        "$HOST_APP_PATH/properties",
        CreateListingResponse.serializer(),
        JsonBody(CreateListingBody.serializer(), body),
    )

/**
 * Reads one listing at properties/{id}, the same path updateProperty PATCHes.
 */
suspend fun GestApi.property(id: String): ListingDetailDTO =
    get("$HOST_APP_PATH/properties/$id", ListingDetailDTO.serializer())

/**
 * The patch serializes itself through toJson() and is sent with JsonBody.raw, so the fields on the
 * wire are whatever that method emits rather than a serializer's output.
 */
suspend fun GestApi.updateProperty(id: String, patch: ListingPatchBody): OkFlag =
    send("PATCH", "$HOST_APP_PATH/properties/$id", OkFlag.serializer(), JsonBody.raw(patch.toJson()))

/**
 * action is a free string placed straight into ListingStatusBody; no check of allowed values
 * happens on this side.
 */
suspend fun GestApi.setPropertyStatus(id: String, action: String): ListingStatusResponse =
    send(
        "POST",
        "$HOST_APP_PATH/properties/$id/status",
        ListingStatusResponse.serializer(),
        JsonBody(ListingStatusBody.serializer(), ListingStatusBody(action)),
    )

// ── Foto ─────────────────────────────────────────────────────────

suspend fun GestApi.photos(propertyId: String): PhotosResponse =
    get("$HOST_APP_PATH/properties/$propertyId/photos", PhotosResponse.serializer())

/**
 * The image travels inside the JSON body as a Base64 string together with its MIME type, so the
 * whole encoded image is held in memory as one String before sending.
 */
suspend fun GestApi.uploadPhoto(
    propertyId: String,
    imageBase64: String,
    mime: String,
): UploadPhotoResponse =
    send(
        "POST",
        "$HOST_APP_PATH/properties/$propertyId/photos",
        UploadPhotoResponse.serializer(),
        JsonBody(UploadPhotoBody.serializer(), UploadPhotoBody(imageBase64, mime)),
    )

/**
 * Photos are identified by URL, and the list is sent in the order given, which is the order the
 * caller wants applied.
 */
suspend fun GestApi.reorderPhotos(propertyId: String, orderedUrls: List<String>): OkFlag =
    send(
        "PUT",
        "$HOST_APP_PATH/properties/$propertyId/photos/order",
        OkFlag.serializer(),
        JsonBody(ReorderPhotosBody.serializer(), ReorderPhotosBody(orderedUrls)),
    )

/**
 * DELETE that carries a JSON body with the URL, on the same path used to list and upload photos;
 * the body, not the path, picks which photo goes.
 */
suspend fun GestApi.deletePhoto(propertyId: String, url: String): OkFlag =
    send(
        "DELETE",
        "$HOST_APP_PATH/properties/$propertyId/photos",
        OkFlag.serializer(),
        JsonBody(DeletePhotoBody.serializer(), DeletePhotoBody(url)),
    )

// ── Canali ───────────────────────────────────────────────────────

suspend fun GestApi.channels(): ChannelsResponse =
    get("$HOST_APP_PATH/channels", ChannelsResponse.serializer())

/**
 * The platform enum contributes its raw value to the body. icalImportUrl is required, while
 * externalListingUrl defaults to null.
 */
suspend fun GestApi.connectChannel(
    propertyId: String,
    platform: ChannelPlatform,
    icalImportUrl: String,
    externalListingUrl: String? = null,
): ConnectChannelResponse =
    send(
        "POST",
        "$HOST_APP_PATH/channels",
        ConnectChannelResponse.serializer(),
        JsonBody(
            ConnectChannelBody.serializer(),
            ConnectChannelBody(propertyId, platform.raw, icalImportUrl, externalListingUrl),
        ),
    )

/**
 * Body-less DELETE; the channel is chosen only by the id in the path.
 */
suspend fun GestApi.disconnectChannel(id: String): OkFlag =
    send<Any?, OkFlag>("DELETE", "$HOST_APP_PATH/channels/$id", OkFlag.serializer())

/**
 * Body-less POST that decodes a RequestSyncResponse instead of a plain flag.
 */
suspend fun GestApi.requestChannelSync(id: String): RequestSyncResponse =
    send<Any?, RequestSyncResponse>("POST", "$HOST_APP_PATH/channels/$id/sync", RequestSyncResponse.serializer())

/**
 * Both paging values are optional. With both null no query is sent; with page 2 and limit null,
 * only page=2 is sent.
 */
suspend fun GestApi.channelActivity(
    page: Int? = null,
    limit: Int? = null,
): ChannelActivityResponse =
    get(
        "$HOST_APP_PATH/channels/activity",
        ChannelActivityResponse.serializer(),
        queryOf("page" to page, "limit" to limit),
    )

/**
 * POSTs only the property id, wrapped in ChannelConnectSessionBody, and returns the decoded
 * session response.
 */
suspend fun GestApi.channelConnectSession(propertyId: String): ChannelConnectSessionResponse =
    send(
        "POST",
        "$HOST_APP_PATH/channels/connect-session",
        ChannelConnectSessionResponse.serializer(),
        JsonBody(ChannelConnectSessionBody.serializer(), ChannelConnectSessionBody(propertyId)),
    )

// ── Panoramica & chat libere ─────────────────────────────────────

suspend fun GestApi.overview(): OverviewDTO =
    get("$HOST_APP_PATH/overview", OverviewDTO.serializer())

/**
 * Lists conversations with a plain GET; conversation reads one of them by id.
 */
suspend fun GestApi.conversations(): ConversationsResponse =
    get("$HOST_APP_PATH/conversations", ConversationsResponse.serializer())

/**
 * Reads one conversation at conversations/{id}; sendMessage posts to the messages path nested
 * under the same id.
 */
suspend fun GestApi.conversation(id: String): ConversationDetailDTO =
    get("$HOST_APP_PATH/conversations/$id", ConversationDetailDTO.serializer())

/**
 * Uses the same body and response types as sendOtaMessage; only the path prefix, conversations
 * versus channex/messages, differs.
 */
suspend fun GestApi.sendMessage(conversationId: String, text: String): SendMessageResponse =
    send(
        "POST",
        "$HOST_APP_PATH/conversations/$conversationId/messages",
        SendMessageResponse.serializer(),
        JsonBody(SendMessageBody.serializer(), SendMessageBody(text)),
    )

// ── Inbox OTA (thread Channex) ───────────────────────────────────

suspend fun GestApi.inbox(): InboxResponse =
    get("$HOST_APP_PATH/inbox", InboxResponse.serializer())

/**
 * Threads are listed under inbox, but a single thread is read from channex/messages/{id}, the same
 * path sendOtaMessage POSTs to.
 */
suspend fun GestApi.otaThread(id: String): OtaThreadDTO =
    get("$HOST_APP_PATH/channex/messages/$id", OtaThreadDTO.serializer())

/**
 * POSTs the text to the thread path that otaThread reads with GET.
 */
suspend fun GestApi.sendOtaMessage(threadId: String, text: String): SendMessageResponse =
    send(
        "POST",
        "$HOST_APP_PATH/channex/messages/$threadId",
        SendMessageResponse.serializer(),
        JsonBody(SendMessageBody.serializer(), SendMessageBody(text)),
    )

// ── Profilo ──────────────────────────────────────────────────────

suspend fun GestApi.profile(): ProfileDTO =
    get("$HOST_APP_PATH/profile", ProfileDTO.serializer())

/**
 * A PATCH sent through the typed serializer rather than JsonBody.raw, so the body follows the
 * serialized form of UpdateProfileBody.
 */
suspend fun GestApi.updateProfile(body: UpdateProfileBody): OkFlag =
    send(
        "PATCH",
        "$HOST_APP_PATH/profile",
        OkFlag.serializer(),
        JsonBody(UpdateProfileBody.serializer(), body),
    )

// ── Recensioni ───────────────────────────────────────────────────

suspend fun GestApi.reviews(propertyId: String? = null, page: Int? = null): ReviewsDTO =
    get("$HOST_APP_PATH/reviews", ReviewsDTO.serializer(), queryOf("propertyId" to propertyId, "page" to page))

// ── Operatività: pulizie ─────────────────────────────────────────

suspend fun GestApi.cleaningTasks(from: String? = null, to: String? = null): CleaningTasksResponse =
    get("$HOST_APP_PATH/cleaning", CleaningTasksResponse.serializer(), queryOf("from" to from, "to" to to))

/**
 * POSTs a caller-built CreateCleaningBody to the same cleaning path that cleaningTasks reads.
 */
suspend fun GestApi.createCleaningTask(body: CreateCleaningBody): OkFlag =
    send(
        "POST",
        "$HOST_APP_PATH/cleaning",
        OkFlag.serializer(),
        JsonBody(CreateCleaningBody.serializer(), body),
    )

/**
 * Shares PATCH cleaning/{id} with updateCleaningTask. Assignment builds its body through
 * AssignCleaningBody.toJson() and JsonBody.raw, while the status change uses a typed serializer,
 * so the two calls differ only in body.
 */
suspend fun GestApi.assignCleaningTask(id: String, assignee: String): OkFlag =
    send(
        "PATCH",
        "$HOST_APP_PATH/cleaning/$id",
        OkFlag.serializer(),
        JsonBody.raw(AssignCleaningBody(assignee).toJson()),
    )

/**
 * status is a free string wrapped in CleaningStatusBody and sent with a typed serializer.
 */
suspend fun GestApi.updateCleaningTask(id: String, status: String): OkFlag =
    send(
        "PATCH",
        "$HOST_APP_PATH/cleaning/$id",
        OkFlag.serializer(),
        JsonBody(CleaningStatusBody.serializer(), CleaningStatusBody(status)),
    )

// ── Operatività: scorte ──────────────────────────────────────────

suspend fun GestApi.supplies(): SuppliesResponse =
    get("$HOST_APP_PATH/supplies", SuppliesResponse.serializer())

/**
 * POSTs a caller-built CreateSupplyBody to the supplies collection that supplies reads.
 */
suspend fun GestApi.createSupplyItem(body: CreateSupplyBody): OkFlag =
    send(
        "POST",
        "$HOST_APP_PATH/supplies",
        OkFlag.serializer(),
        JsonBody(CreateSupplyBody.serializer(), body),
    )

/**
 * Sends the new quantity as a Double in SupplyQuantityBody; the value is forwarded as given, with
 * no range check here.
 */
suspend fun GestApi.updateSupplyItem(id: String, quantity: Double): OkFlag =
    send(
        "PATCH",
        "$HOST_APP_PATH/supplies/$id",
        OkFlag.serializer(),
        JsonBody(SupplyQuantityBody.serializer(), SupplyQuantityBody(quantity)),
    )

/**
 * Body-less DELETE, so like the other calls without a payload it names both type arguments of
 * send.
 */
suspend fun GestApi.deleteSupplyItem(id: String): OkFlag =
    send<Any?, OkFlag>("DELETE", "$HOST_APP_PATH/supplies/$id", OkFlag.serializer())

// ── Contabilità ──────────────────────────────────────────────────

suspend fun GestApi.accounting(from: String, to: String, propertyId: String? = null): AccountingDTO =
    get(
        "$HOST_APP_PATH/accounting",
        AccountingDTO.serializer(),
        queryOf("from" to from, "to" to to, "propertyId" to propertyId),
    )

/**
 * The settings serialize themselves through toJson() and go out as raw JSON; the reply decodes
 * into AccountingOkDTO rather than OkFlag.
 */
suspend fun GestApi.saveAccountingSettings(body: AccountingSettingsBody): AccountingOkDTO =
    send("PATCH", "$HOST_APP_PATH/accounting/settings", AccountingOkDTO.serializer(), JsonBody.raw(body.toJson()))

// ── Imposta di soggiorno & commercialista ────────────────────────

suspend fun GestApi.cityTaxReport(month: String): CityTaxReportResponse =
    get("$HOST_APP_PATH/city-tax", CityTaxReportResponse.serializer(), mapOf("month" to month))

/**
 * sent and paid each default to null, so a caller can supply only one flag; both are placed in
 * CityTaxStatusBody as given, next to the required propertyId and month.
 */
suspend fun GestApi.cityTaxStatus(
    propertyId: String,
    month: String,
    sent: Boolean? = null,
    paid: Boolean? = null,
): OkResponse =
    send(
        "POST",
        "$HOST_APP_PATH/city-tax/status",
        OkResponse.serializer(),
        JsonBody(CityTaxStatusBody.serializer(), CityTaxStatusBody(propertyId, month, sent, paid)),
    )

/**
 * POSTs only propertyId and month in CityTaxSendBody and decodes an OkResponse.
 */
suspend fun GestApi.cityTaxSend(propertyId: String, month: String): OkResponse =
    send(
        "POST",
        "$HOST_APP_PATH/city-tax/send",
        OkResponse.serializer(),
        JsonBody(CityTaxSendBody.serializer(), CityTaxSendBody(propertyId, month)),
    )

// ── Property management ──────────────────────────────────────────

suspend fun GestApi.managementConfig(propertyId: String): ManagementConfigDTO =
    get("$HOST_APP_PATH/management/$propertyId", ManagementConfigDTO.serializer())

/**
 * The patch serializes itself through toJson() and is sent raw to management/{propertyId}, the
 * same path managementConfig reads.
 */
suspend fun GestApi.updateManagementConfig(
    propertyId: String,
    patch: ManagementConfigPatchBody,
): OkFlag =
    send("PATCH", "$HOST_APP_PATH/management/$propertyId", OkFlag.serializer(), JsonBody.raw(patch.toJson()))

/**
 * month is non-null, so queryOf always keeps it, while propertyId is added only when set; with
 * propertyId null the query holds month alone.
 */
suspend fun GestApi.managementStatement(month: String, propertyId: String? = null): MonthlyStatementDTO =
    get(
        "$HOST_APP_PATH/management/statement",
        MonthlyStatementDTO.serializer(),
        queryOf("month" to month, "propertyId" to propertyId),
    )

// ── Da fare (lista azioni di oggi) ───────────────────────────────

suspend fun GestApi.todo(today: String): TodoDTO =
    get("$HOST_APP_PATH/todo", TodoDTO.serializer(), mapOf("today" to today))

suspend fun GestApi.setTodoState(
    key: String,
    state: String,
    until: String? = null,
): OkResponse =
    send(
        "POST",
        "$HOST_APP_PATH/todo/state",
        OkResponse.serializer(),
        JsonBody(TodoStateBody.serializer(), TodoStateBody(key, state, until)),
    )
