package it.selvitro.gest.ui.channels.direct

/** Link per l'autorizzazione Airbnb in-app e prefisso dell'URL di ritorno che la identifica. */
data class NativeAirbnbLink(
    val url: String,
    val returnPrefix: String,
)
