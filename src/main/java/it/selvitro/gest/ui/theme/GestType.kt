package it.selvitro.gest.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlin.math.roundToLong

/** Typography tokens. Sans styles use the system sans-serif family and are sized
 *  through [hostSp] (multiplied by [HOST_NUDGE]). MONOSPACE text skips the nudge
 *  — see [identifier]. */
object GestType {
    /**
     * Shared by scaled(), system() and wizardSans(). Only scaled() applies HOST_NUDGE.
     */
    private val sans = FontFamily.SansSerif

    /** Host size correction multiplier. Sans system faces only. */
    private const val HOST_NUDGE = 1.06

    /** Host size for a design point size, rounded to one decimal; sans system faces only. */
    fun hostSp(size: Double): Double = (size * HOST_NUDGE * 10.0).roundToLong() / 10.0

    /** Clamps weights of Medium and heavier down to Medium. */
    fun lighter(weight: FontWeight): FontWeight =
        if (weight.weight >= FontWeight.Medium.weight) FontWeight.Medium else weight

    /**
     * When tabular is set, this adds the OpenType "tnum" feature so digits share one width and
     * columns of numbers align. Null leaves the font's default digits.
     */
    private fun scaled(size: Double, weight: FontWeight, tabular: Boolean = false): TextStyle {
        // The size goes through hostSp, so 13.0 becomes 13.78, then 13.8sp. The weight goes
        // through lighter, so SemiBold and Bold render as Medium.
        return TextStyle(
            fontSize = hostSp(size).sp,
            fontFamily = sans,
            fontWeight = lighter(weight),
            fontFeatureSettings = if (tabular) "tnum" else null,
        )
    }

    // MARK: Text styles
    val micro get() = scaled(10.5, FontWeight.SemiBold)
    /**
     * Each getter builds a fresh TextStyle on every access, and nothing is cached.
     */
    val caption get() = scaled(11.5, FontWeight.Normal)
    val captionSemibold get() = scaled(11.5, FontWeight.SemiBold)
    val footnote get() = scaled(12.5, FontWeight.Normal)
    val footnoteMedium get() = scaled(12.5, FontWeight.Medium)
    val body get() = scaled(13.0, FontWeight.Normal)
    val bodyMedium get() = scaled(13.0, FontWeight.Medium)
    val bodySemibold get() = scaled(13.0, FontWeight.SemiBold)
    val callout get() = scaled(14.0, FontWeight.Normal)
    val calloutSemibold get() = scaled(14.0, FontWeight.SemiBold)
    val headline get() = scaled(15.0, FontWeight.SemiBold)
    val subHeadline get() = scaled(14.0, FontWeight.Normal)
    val title3 get() = scaled(17.0, FontWeight.SemiBold)
    val title2 get() = scaled(18.0, FontWeight.SemiBold)
    /**
     * Bold is clamped by lighter(), so title1 renders at Medium weight, just larger.
     */
    val title1 get() = scaled(20.0, FontWeight.Bold)
    /**
     * 26.0 times 1.06 is 27.56, which rounds to 27.6sp.
     */
    val brand get() = scaled(26.0, FontWeight.Bold)
    val kicker get() = scaled(12.5, FontWeight.Bold)

    /** Hero metric number — 92pt semibold. */
    val heroNumber get() = scaled(92.0, FontWeight.SemiBold)
    /**
     * 30.0 becomes 31.8sp. Normal weight is below Medium, so lighter() leaves it unchanged.
     */
    val heroUnit get() = scaled(30.0, FontWeight.Normal)

    /** Onboarding hero text — 44pt bold. */
    val heroText get() = scaled(44.0, FontWeight.Bold)

    /** Top-bar header stat — the count + label next to the heading.
     *  19pt semibold / 15pt regular. */
    val headerStatValue get() = scaled(19.0, FontWeight.SemiBold)
    val headerStatLabel get() = scaled(15.0, FontWeight.Normal)

    /** Row title — sidebar/list row name + conversation name. 19pt semibold. */
    val rowTitle get() = scaled(19.0, FontWeight.SemiBold)

    /** Detail-pane tab-bar labels — 11.5pt bold. */
    val tabLabel get() = scaled(11.5, FontWeight.Bold)
    /**
     * The size is a design point size and still gets the host nudge, so 20.0 becomes 21.2sp.
     */
    fun tabularNumbers(size: Double, weight: FontWeight = FontWeight.SemiBold) =
        scaled(size, weight, tabular = true)
    /** Identifier (UUID/IATA code). Monospace at its nominal size, so no
     *  sans HOST_NUDGE. */
    val identifier get() = TextStyle(
        fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace)

    /** Home hero greeting - 26pt bold. */
    val homeGreeting get() = scaled(26.0, FontWeight.Bold)

    /** Home KPI card metric number - semibold at the given size. */
    fun homeKPIValue(size: Double) = scaled(size, FontWeight.SemiBold)

    /** Home rail listing card title - 15pt semibold. */
    val homeListingTitle get() = scaled(15.0, FontWeight.SemiBold)

    /** Page-title area — 30pt bold. */
    val pageTitle get() = scaled(30.0, FontWeight.Bold)

    /** Messaggi list/detail card title — 19pt semibold. */
    val listingCardTitle get() = scaled(19.0, FontWeight.SemiBold)

    /** Messaggi list/detail card meta line — 15pt regular. */
    val listingCardSubtitle get() = scaled(15.0, FontWeight.Normal)

    /** Listing scheda title — 24pt bold. */
    val schedaTitle get() = scaled(24.0, FontWeight.Bold)

    /** Scheda form row label — 16pt regular. */
    val schedaRowLabel get() = scaled(16.0, FontWeight.Normal)

    /** Scheda form row value — semibold at the given size. */
    fun schedaValue(size: Double) = scaled(size, FontWeight.SemiBold)

    /** Calendar date-picker day number — 28pt semibold. */
    val calendarDayNumber get() = scaled(28.0, FontWeight.SemiBold)

    /** Calendar quotation price under the day grid — 19pt semibold tabular. */
    val calendarPrice get() = scaled(19.0, FontWeight.SemiBold, tabular = true)

    /** Date-picker sheet title — 17pt semibold. */
    val calendarPickerTitle get() = scaled(17.0, FontWeight.SemiBold)

    /** Calendar action button label — 18pt semibold. */
    val calendarAction get() = scaled(18.0, FontWeight.SemiBold)

    /** Booking row guest name — 20pt bold. */
    val bookingRowName get() = scaled(20.0, FontWeight.Bold)
    /** Booking row dates/nights/adults — 15pt regular tabular. */
    val bookingRowMeta get() = scaled(15.0, FontWeight.Normal, tabular = true)
    /** Booking row amount + due — 20pt semibold tabular. */
    val bookingRowAmount get() = scaled(20.0, FontWeight.SemiBold, tabular = true)
    /** Booking status filter chip labels. */
    val bookingFilterChip get() = scaled(14.0, FontWeight.Medium)

    /** Literal size (no host nudge) with the clamped weight. */
    fun system(size: Double, weight: FontWeight = FontWeight.Normal) = TextStyle(
        fontSize = size.sp,
        fontWeight = lighter(weight),
        fontFamily = sans,
    )

    /** Onboarding wizard typography: a fixed size divided by [fontScale], so the
     *  rendered size does not follow the user's text scale. */
    fun wizardSans(size: Double, weight: FontWeight = FontWeight.Normal, fontScale: Float = 1f): TextStyle = TextStyle(
        fontSize = fixedSp(size, fontScale),
        fontWeight = lighter(weight),
        fontFamily = sans,
    )

    /** Size in sp that cancels the given font scale. */
    private fun fixedSp(size: Double, fontScale: Float): TextUnit = (size / fontScale).sp
}
