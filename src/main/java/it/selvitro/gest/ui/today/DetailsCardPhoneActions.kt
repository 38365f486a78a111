/*
 * Shows call and WhatsApp icons for a guest number, handing it to dialPhone and openWhatsApp
 * respectively.
 */
package it.selvitro.gest.ui.today

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Phone actions: Chiama + WhatsApp circle icons (only when phone is set). */
internal class DetailsCardPhoneActions(
    private val phone: String?,
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        // Any non-null number, even "", shows both icons; null shows neither.
        if (phone != null) {
            // Click lambdas are remembered per context and phone.
            CircleIcon(Icons.Outlined.Phone, "Chiama", onClick = remember(context, phone) { { dialPhone(context, phone) } })
            CircleIcon(Icons.Outlined.Sms, "WhatsApp", onClick = remember(context, phone) { { openWhatsApp(context, phone) } })
        }
    }
}
