package it.selvitro.gest.ui.home

import it.selvitro.gest.data.model.ChannelKey

/**
 * Sorgente di prenotazione (canale) con la sua percentuale.
 */
data class SourceItem(val channel: ChannelKey, val shortLabel: String, val percent: Long)
