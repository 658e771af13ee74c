/*
 * Renders a full-screen purchase panel that shows the billing products as D-pad focusable cards,
 * with a restore action underneath. The screen starts billing once, then reads the products and an
 * optional message from app.billing and recomposes as they change. Each product becomes a PlanCard
 * whose click passes the current Activity and the product id to buy. The first card holds a
 * FocusRequester that is requested once products arrive, so the remote starts on a plan. PlanCard
 * and PaywallTextButton each keep their own focused flag, set by onFocusChanged, which drives
 * their scale, border and colours.
 */
package com.valnotor.iptvtv.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.valnotor.iptvtv.data.Billing
import com.valnotor.iptvtv.data.StoreProduct

/**
 * Store subscription paywall.
 * Plan cards + restore purchases button in the central panel. D-pad focusable.
 */
@Composable
fun StorePaywallScreen(app: AppState) {
    val s = LocalStrings.current
    // The safe cast yields null when the context is not an Activity, and then card clicks do
    // nothing, because buy is only called with an Activity.
    val activity = LocalContext.current as? Activity
    val b = app.billing
    val btnFocus = remember { FocusRequester() }

    // Keyed on Unit, so startBilling runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { app.startBilling() }
    // Runs again whenever the products reference changes, and asks for focus only when the list is
    // non-empty, because btnFocus is attached only to the first card; runCatching keeps a failed
    // request from crashing the screen.
    LaunchedEffect(b?.products) {
        if (!b?.products.isNullOrEmpty()) runCatching { btnFocus.requestFocus() }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(T.bg0, T.bg1, T.bg0))),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(0.9f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Aura ", color = T.white, fontSize = 30.sp, fontWeight = FontWeight.Black)
                Text("Player", color = T.orange, fontSize = 30.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.height(14.dp))
            Text(s.pwTitle, color = T.white, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(s.pwSubtitle, color = T.txtMut, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp), textAlign = TextAlign.Center)
            Spacer(Modifier.height(28.dp))

            // A null billing object is treated like an empty list, so the screen falls through to
            // the loading row.
            val products = b?.products ?: emptyList()
            if (products.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                    // Cards appear in product order, and only index 0 gets the focus requester;
                    // with three products, the leftmost card takes initial focus.
                    products.forEachIndexed { i, p ->
                        PlanCard(
                            product = p, strings = s,
                            modifier = if (i == 0) Modifier.focusRequester(btnFocus) else Modifier,
                            onClick = { activity?.let { act -> b?.buy(act, p.id) } },
                        )
                    }
                }
            } else if (b != null && !b.ready) {
                LoadingRow(s.pwLoading)
            } else {
                LoadingRow(s.pwLoading)   // shown as loading even with no billing or an empty product list
            }

            // The spacer sits inside let, so no gap is left when there is no message.
            b?.message?.let {
                Spacer(Modifier.height(14.dp))
                Text(it, color = Color(0xFFFF6B6B), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }

            Spacer(Modifier.height(26.dp))
            // The restore button is always shown, even while products load; when billing is null,
            // clicking it does nothing.
            PaywallTextButton(s.pwRestore, onClick = { b?.restore() })
        }
    }
}

@Composable
private fun LoadingRow(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), color = T.orange)
        Spacer(Modifier.width(12.dp))
        Text(text, color = T.txtMut, fontSize = 14.sp)
    }
}

@Composable
private fun PlanCard(product: StoreProduct, strings: Strings, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The focus flag belongs to each card instance and starts false until the card gains focus.
    var focused by remember { mutableStateOf(false) }
    val featured = product.isSub   // subscription products are highlighted with a "Best Value" badge
    // The caller's modifier comes first so a focusRequester binds to the clickable further down
    // the chain. Scale comes before clip and background so the whole card grows 4% when focused.
    // Clip comes before background so the fill follows the 18dp corners. Padding comes last so the
    // content is inset inside the border.
    Column(
        modifier = modifier
            .width(240.dp)
            .scale(if (focused) 1.04f else 1f)
            .clip(RoundedCornerShape(18.dp))
            .background(if (featured) Color(0xFF241A3A) else T.card)
            .border(if (focused) 3.dp else 1.dp,
                if (focused) T.orange else Color(0x26FFFFFF),
                RoundedCornerShape(18.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (featured) {
            Box(
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(T.orange)
                    .padding(horizontal = 9.dp, vertical = 3.dp),
                contentAlignment = Alignment.TopStart,
            ) { Text(strings.pwBestValue, color = T.white, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(10.dp))
        }
        Text(product.title, color = T.txtMut, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, maxLines = 2, softWrap = false)
        Spacer(Modifier.height(12.dp))
        Text(product.price, color = T.white, fontSize = 30.sp, fontWeight = FontWeight.Black)
        // isSub picks both the per-year or one-time caption here and the Subscribe or Buy label
        // below.
        Text(if (product.isSub) strings.pwPerYear else strings.pwOneTime,
            color = T.txtMut, fontSize = 12.sp)
        Spacer(Modifier.height(16.dp))
        // The action strip fills solid orange only on focus; otherwise it shows the same hue at
        // low alpha (0x33).
        Box(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp))
                .background(if (focused) T.orange else Color(0x33FF7A29))
                .padding(vertical = 11.dp),
            contentAlignment = Alignment.Center,
        ) { Text(if (product.isSub) strings.pwSubscribe else strings.pwBuy, color = T.white, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
    }
}

@Composable
private fun PaywallTextButton(text: String, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // Uses the same focus pattern as PlanCard: focus swaps the translucent fill and border for
    // solid orange and switches the text colour.
    Box(
        modifier = Modifier.clip(RoundedCornerShape(10.dp))
            .background(if (focused) T.orange else Color(0x1AFFFFFF))
            .border(1.dp, if (focused) T.orange else Color(0x33FFFFFF), RoundedCornerShape(10.dp))
            .onFocusChanged { focused = it.isFocused }.clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) { Text(text, color = if (focused) T.white else T.txt, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
}
