package it.selvitro.gest.ui.listings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream

/**
 * Decode failure throws ReadPhotoException, while a photo that no quality fits under the cap
 * returns null, so callers can tell the two apart.
 */
private fun preparePhoto(context: Context, uri: Uri): ByteArray? {
    val decoded = decodeOriented(context, uri) ?: throw ReadPhotoException()
    val (tw, th) = downscaledSize(decoded.width, decoded.height)
    // Scales only when the target size differs, so an already small photo reuses the decoded
    // bitmap without a copy.
    val bitmap = if (tw != decoded.width || th != decoded.height) {
        Bitmap.createScaledBitmap(decoded, tw, th, /*filter=*/ true)
    } else {
        decoded
    }

    // Cache per qualità: i tentativi ripetuti tornano i byte in cache invece di ricomprimere
    // la stessa bitmap (ogni compress è costoso).
    val cache = HashMap<Int, ByteArray>()
    fun jpeg(quality: Int): ByteArray = cache.getOrPut(quality) {
        ByteArrayOutputStream().also {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
        }.toByteArray()
    }
    // The probe passes only byte counts. Each quality is compressed at most once, because results
    // are kept in the cache.
    val chosenQuality = pickJpegQuality { quality -> jpeg(quality).size }
        ?: return null // non riducibile sotto il cap: rifiuto.
    // If pickJpegQuality already tried this quality, these bytes come from the cache without
    // another compress.
    return jpeg(chosenQuality)
}

/**
 * Decodifica applicando l’orientamento EXIF. `null` se non ci sono byte decodificabili o se la
 * decodifica fallisce.
 */
private fun decodeOriented(context: Context, uri: Uri): Bitmap? {
    // runCatching catches any Throwable, OutOfMemoryError included, and turns it into null.
    return runCatching {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // API 28+: ImageDecoder applica già l'orientamento EXIF (metadata).
            ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(context.contentResolver, uri),
            ) { d, _, _ -> d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE }
        } else {
            // decodeStream consumes the stream, so EXIF is read below from a second, fresh stream.
            val raw = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: return@runCatching null
            // An unopenable stream counts as normal orientation, so the photo is kept unrotated.
            val orientation = context.contentResolver.openInputStream(uri)?.use { input ->
                ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
                )
            } ?: ExifInterface.ORIENTATION_NORMAL
            // Only pure rotations are handled. Flipped or transposed orientations map to 0 and
            // stay as decoded.
            val degrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (degrees == 0f) {
                raw
            } else {
                val matrix = Matrix().apply { postRotate(degrees) }
                Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
            }
        }
    }.getOrNull()
}
