package it.selvitro.gest.ui.listings.importer

/** Macchina a stati dell’import. */
internal sealed interface ImportPhase {
    /** Lettura dell’inserzione in corso. */
    data object Loading : ImportPhase
    /** Lettura della pagina sul dispositivo con l’estrattore indicato. */
    data class DeviceRead(val readUrl: String, val extractor: DeviceExtractor) : ImportPhase
    /** Si chiede un link (suggerimento opzionale). */
    data class AskLink(val hint: String?) : ImportPhase
    /** Anteprima dell’annuncio pronto. */
    data object Preview : ImportPhase
    /** Scrittura in corso. */
    data object Applying : ImportPhase
    /** Esito dell’applicazione. */
    data class Done(val result: ImportResult) : ImportPhase
}
