/*
 * Draws the brand mark image beside a two-line wordmark, with every spacing, corner and font size
 * derived from the single size parameter. BrandTone decides whether the texts are white with a
 * shadow or use theme colours. Accessibility semantics are replaced with one fixed description for
 * the whole lockup.
 */
package it.selvitro.gest.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.R
import it.selvitro.gest.ui.theme.GestTheme

@Composable
fun GestBrandLockup(
  modifier: Modifier = Modifier,
  tone: BrandTone = BrandTone.Light,
  size: Dp = 44.dp,
) {
  val dark = tone == BrandTone.Dark
  // On dark backgrounds the white wordmark gets a soft shadow for legibility.
  val textShadow =
    if (dark) {
      Shadow(
        color = Color.Black.copy(alpha = 0.35f),
        blurRadius = 12f,
      )
    } else {
      null
    }
  // clearAndSetSemantics drops the children's own semantics, so a screen reader announces only
  // this label. The gap is 0.3 × size, which is 13.2 dp at the default 44 dp.
  Row(
    modifier = modifier.clearAndSetSemantics { contentDescription = "SelviTro Gestionale Host" },
    horizontalArrangement = Arrangement.spacedBy(size * 0.3f),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The corner radius is 0.225 × size, which is 9.9 dp at 44 dp.
    Image(
      painter = painterResource(R.drawable.host_mark),
      contentDescription = null,
      modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.225f)),
      contentScale = ContentScale.Fit,
    )
    Column(
      verticalArrangement = Arrangement.spacedBy(size * 0.04f),
      horizontalAlignment = Alignment.Start,
    ) {
      // The font size reuses the dp value as sp: 44 × 0.56 gives 24.64 sp. Wrapping is off and
      // there is a single line, so the wordmark never breaks.
      Text(
        text = "SelviTro",
        color = if (dark) Color.White else GestTheme.colors.ink,
        softWrap = false,
        maxLines = 1,
        style =
          TextStyle(
            fontSize = (size.value * 0.56f).sp,
            fontWeight = FontWeight.SemiBold,
            shadow = textShadow,
          ),
      )
      // The size is 0.22 × size with a floor of 9 sp. At 44 dp it is 9.68 sp, while at 32 dp the
      // 7.04 result is raised to 9. Letter spacing is 0.05 × size, which is 2.2 sp at 44 dp.
      Text(
        text = "GESTIONALE HOST",
        color = if (dark) Color.White.copy(alpha = 0.85f) else GestTheme.colors.textSecondary,
        softWrap = false,
        maxLines = 1,
        style =
          TextStyle(
            fontSize =
              maxOf(
                9f,
                size.value * 0.22f,
              ).sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = (size.value * 0.05f).sp,
            shadow = textShadow,
          ),
      )
    }
  }
}
