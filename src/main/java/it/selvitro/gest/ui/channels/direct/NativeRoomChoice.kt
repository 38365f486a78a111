package it.selvitro.gest.ui.channels.direct

/**
 * To leave rateCode out, callers must pass title by name.
 */
data class NativeRoomChoice(
    val roomCode: String,
    val rateCode: String? = null,
    val title: String,
) {
    /** roomCode e rateCode uniti da "|"; rateCode assente diventa vuoto. */
    val id: String get() = "${roomCode}|${rateCode.orEmpty()}"
}
