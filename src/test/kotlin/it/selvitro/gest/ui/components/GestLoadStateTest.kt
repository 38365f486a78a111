package it.selvitro.gest.ui.components

import it.selvitro.gest.data.ApiError
import org.junit.Assert.assertEquals
import org.junit.Test

class GestLoadStateTest {
    @Test
    fun `a failed first load becomes NoOrg, Offline or Error with the shown message`() {
        assertEquals(GestLoadState.NoOrg(ApiError.NoOrg().message!!), loadStateFor(ApiError.NoOrg()))
        assertEquals(GestLoadState.Offline, loadStateFor(ApiError.Offline()))
        assertEquals(GestLoadState.Error("boom"), loadStateFor(ApiError.Server(500, "boom")))
        assertEquals(GestLoadState.Error("Errore di caricamento."), loadStateFor(IllegalStateException("x")))
    }
}
