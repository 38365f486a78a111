/**
 * API stand-in (not part of the app), portfolio area: properties, linkable properties and link,
 * organization, profile, listing detail/patch/status, new listing and photos.
 */
package it.selvitro.stubs

import it.selvitro.gest.data.model.CreateListingBody
import it.selvitro.gest.data.model.CreateListingResponse
import it.selvitro.gest.data.model.CreateOrgBody
import it.selvitro.gest.data.model.CreateOrgResponse
import it.selvitro.gest.data.model.DeletePhotoBody
import it.selvitro.gest.data.model.LinkBody
import it.selvitro.gest.data.model.LinkablePropertiesResponse
import it.selvitro.gest.data.model.LinkablePropertyDTO
import it.selvitro.gest.data.model.ListingDetailDTO
import it.selvitro.gest.data.model.ListingStatusBody
import it.selvitro.gest.data.model.PhotoDTO
import it.selvitro.gest.data.model.PhotosResponse
import it.selvitro.gest.data.model.ProfileDTO
import it.selvitro.gest.data.model.PropertiesResponse
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.data.model.ReorderPhotosBody
import it.selvitro.gest.data.model.UpdateProfileBody
import it.selvitro.gest.data.model.UploadPhotoBody
import it.selvitro.gest.data.model.UploadPhotoResponse
import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object PortfolioApi {
    fun routes(r: Router) {
        r.get("$API/properties") { c ->
            val org = c.org()
            ok(PropertiesResponse.serializer(), PropertiesResponse(c.s.props(org).map { dto(c.s, it) }))
        }
        r.get("$API/properties/linkable") { c ->
            val u = c.user()
            val list = c.s.properties.filter { it.ownerUserId == u.id && it.orgId == null }
                .map { LinkablePropertyDTO(it.id, it.title, it.listing.city, it.listing.status) }
            ok(LinkablePropertiesResponse.serializer(), LinkablePropertiesResponse(list))
        }
        r.post("$API/properties/link") { c ->
            val org = c.org()
            val id = c.body(LinkBody.serializer()).propertyId
            val p = c.s.properties.firstOrNull { it.id == id && it.ownerUserId == c.user().id && it.orgId == null }
                ?: throw Fail(404, "Alloggio non trovato.")
            p.orgId = org
            okFlag()
        }
        r.post("$API/org") { c ->
            val u = c.user()
            val b = c.body(CreateOrgBody.serializer())
            if (b.name.isBlank()) throw Fail(422, "Il nome dell'organizzazione è obbligatorio.")
            val org = Org(c.s.newId("org"), b.name.trim(), b.vatNumber, b.contactEmail)
            c.s.orgs += org
            u.orgId = org.id
            ok(CreateOrgResponse.serializer(), CreateOrgResponse(org.id))
        }
        r.get("$API/profile") { c ->
            c.org()
            val u = c.user()
            ok(ProfileDTO.serializer(), u.profile.copy(email = u.email))
        }
        r.patch("$API/profile") { c ->
            c.org()
            val u = c.user()
            val b = c.body(UpdateProfileBody.serializer())
            u.profile = u.profile.copy(firstName = b.firstName, lastName = b.lastName, phone = b.phone, businessName = b.businessName)
            okFlag()
        }
        r.post("$API/properties") { c ->
            val org = c.org()
            val b = c.body(CreateListingBody.serializer())
            if (b.title.isBlank()) throw Fail(422, "Il titolo è obbligatorio.")
            val p = c.s.newProperty(org, c.user().id, b.title.trim(), b.city, b.type, b.guests, b.pricePerNight)
            ok(CreateListingResponse.serializer(), CreateListingResponse(true, p.id, p.listing.slug))
        }
        r.get("$API/properties/{id}") { c ->
            ok(ListingDetailDTO.serializer(), c.s.property(c.org(), c.p("id")).listing)
        }
        r.patch("$API/properties/{id}") { c ->
            val p = c.s.property(c.org(), c.p("id"))
            p.listing = merge(ListingDetailDTO.serializer(), p.listing, c.json(), mapOf("addressCity" to "city"))
            okFlag()
        }
        r.post("$API/properties/{id}/status") { c ->
            val p = c.s.property(c.org(), c.p("id"))
            p.listing = when (c.body(ListingStatusBody.serializer()).action) {
                "publish" -> p.listing.copy(status = "published", publishedAt = p.listing.publishedAt ?: nowIso())
                "pause" -> p.listing.copy(status = "paused")
                else -> throw Fail(422, "Azione non valida.")
            }
            ok(buildJsonObject { put("ok", true); put("status", p.listing.status) })
        }
        r.get("$API/properties/{id}/photos") { c ->
            ok(PhotosResponse.serializer(), PhotosResponse(photos(c.s.property(c.org(), c.p("id")))))
        }
        r.post("$API/properties/{id}/photos") { c ->
            val p = c.s.property(c.org(), c.p("id"))
            val b = c.body(UploadPhotoBody.serializer())
            val bytes = runCatching { Base64.getDecoder().decode(b.imageBase64) }.getOrNull()
                ?.takeIf { it.isNotEmpty() } ?: throw Fail(422, "Immagine non valida.")
            val name = c.s.newId("photo") + if (b.mime == "image/png") ".png" else ".jpg"
            c.s.files["${p.id}/$name"] = bytes
            val url = "${c.base}/storage/v1/object/public/photos/${p.id}/$name"
            p.photos += url
            ok(UploadPhotoResponse.serializer(), UploadPhotoResponse(true, PhotoDTO(url, p.photos.size - 1)))
        }
        r.put("$API/properties/{id}/photos/order") { c ->
            val p = c.s.property(c.org(), c.p("id"))
            val order = c.body(ReorderPhotosBody.serializer()).orderedUrls.filter { it in p.photos }
            val rest = p.photos.filter { it !in order }
            p.photos.clear()
            p.photos += order + rest
            okFlag()
        }
        r.delete("$API/properties/{id}/photos") { c ->
            val p = c.s.property(c.org(), c.p("id"))
            if (!p.photos.remove(c.body(DeletePhotoBody.serializer()).url)) throw Fail(404, "Foto non trovata.")
            okFlag()
        }
    }

    private fun photos(p: Property) = p.photos.mapIndexed { i, url -> PhotoDTO(url, i) }

    private fun dto(s: Store, p: Property) = PropertyDTO(
        p.id, p.title, p.listing.city, p.listing.status, p.ownerUserId,
        s.channels.count { it.propertyId == p.id && it.enabled }, p.photos.firstOrNull(),
    )
}
