/*
 * Renders the license gate and trial notice for a Compose TV app, both driven only by the
 * `LicenseStatus` passed in. `LicenseBlockedScreen` fills the screen in place of the app and picks
 * its icon, title and message from whether the state is "blocked"; every other state, including a
 * null status, gets the trial-ended wording. Its single button just calls `onRetry`, so rechecking
 * the license and swapping screens are left to the caller. `TrialBanner` draws a thin strip only
 * while the state is "trial" and a day count is present. Text comes from `LocalStrings`, and some
 * colors come from `T`.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.valnotor.iptvtv.data.DeviceIdentity
import com.valnotor.iptvtv.data.LicenseStatus

const val CLIENT_PAGE_URL = "https://portal.example/lista"

/**
 * Bloqueio do ACESSO ao app:
 *  - "blocked": mensagem de bloqueio.
 *  - demais estados: teste encerrado, mensagem de ativação.
 * Em ambos os casos o botão "Já ativei" chama onRetry.
 */
@Composable
fun LicenseBlockedScreen(
    status: LicenseStatus?,
    identity: DeviceIdentity,
    onRetry: () -> Unit,
) {
    val s = LocalStrings.current
    // A null status compares unequal to "blocked", so with no status the screen shows the
    // trial-ended icon and activation message.
    val isBlocked = status?.state == "blocked"
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1E0B16), Color(0xFF0B0613)))),
        contentAlignment = Alignment.Center,
    ) {
        // The card spans 62% of the width. Clip comes before background so the translucent tint
        // stays inside the rounded corners drawn by the border.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.62f)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0x14FF7A29))
                .border(1.dp, Color(0x40FF7A29), RoundedCornerShape(20.dp))
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(if (isBlocked) "🚫" else "⏳", fontSize = 40.sp)
            Spacer(Modifier.height(12.dp))
            Text(
                if (isBlocked) s.deviceBlocked else s.trialEnded,
                color = T.white, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                if (isBlocked) s.blockedMsg else s.activateMsg,
                color = T.txtMut, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp,
            )
            Spacer(Modifier.height(22.dp))
            // The screen holds no state of its own, so it only changes when the caller passes a
            // new status after `onRetry`.
            FocusButton(s.alreadyActivated, onClick = { onRetry() })
        }
    }
}

/**
 * Faixa de aviso SÓ durante o teste grátis.
 * Não renderiza nada fora do estado "trial" ou sem dias restantes informados.
 */
@Composable
fun TrialBanner(status: LicenseStatus?) {
    val s = LocalStrings.current
    if (status == null || status.state != "trial") return
    // A trial state with a null `trialDaysLeft` returns early and renders nothing.
    val days = status.trialDaysLeft ?: return
    Box(
        Modifier
            .fillMaxWidth()
            .background(Color(0xCCFF7A29))
            .padding(vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // `days <= 1` sends 1, 0 and any negative count to the last-day text; a count of 3 gives
        // `trialDaysBanner(3)`.
        Text(
            text = if (days <= 1) s.trialLastDay() else s.trialDaysBanner(days),
            color = Color(0xFF14091F), fontSize = 11.sp, fontWeight = FontWeight.Bold,
        )
    }
}
