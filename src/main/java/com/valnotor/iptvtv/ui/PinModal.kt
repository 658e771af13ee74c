/*
 * Two full-screen PIN overlays that share one layout: a dimmed backdrop, a centred panel with four
 * progress dots, and a 3×4 keypad built from PinKey tiles. PinModal checks the entry against an
 * expected PIN itself, while PinEntryModal passes the four digits to its caller. In both, key
 * clicks only change the `pin` state. A LaunchedEffect keyed on `pin` acts once it reaches four
 * characters, so the check runs after recomposition rather than inside the click handler. The Back
 * button and the ✕ key both call onDismiss, and sizes switch on isTouchUi().
 */
package com.valnotor.iptvtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// ─────────────────────────────────────────────────────────────
// PIN MODAL — adult content gate
// ─────────────────────────────────────────────────────────────

@Composable
fun PinModal(
    expected: String,
    title: String = "",
    onSuccess: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Holds the digits typed so far, from zero to four characters; `error` below stays true after
    // a wrong attempt until the next digit is pressed.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    // A blank expected PIN falls back to "0000".
    val expectedPin = expected.ifBlank { "0000" }

    // Back dismisses the modal.
    BackHandler { onDismiss() }
    val requester = remember { FocusRequester() }
    // Focus is requested once, on first composition, so D-pad navigation starts on the "1" key;
    // any exception from requestFocus is discarded.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }

    // This effect restarts whenever `pin` changes. On a mismatch, clearing `pin` relaunches it
    // with length 0, which does nothing. For example, with a blank `expected` the PIN is "0000",
    // so typing 0,0,0,1 sets the error and empties the dots. On a match `pin` stays full, so the
    // dots remain filled and further digits are ignored.
    LaunchedEffect(pin) {
        if (pin.length == 4) {
            if (pin == expectedPin) onSuccess()
            else { error = true; pin = "" }
        }
    }

    // A semi-transparent black scrim covers the whole screen behind the panel.
    Box(
        Modifier.fillMaxSize().background(Color(0xCC000000)),
        contentAlignment = Alignment.Center,
    ) {
        // The panel is 360dp wide with 14dp padding on touch UIs, and 420dp with 28dp padding
        // otherwise.
        Column(
            Modifier
                .width(if (isTouchUi()) 360.dp else 420.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(T.panel)
                .padding(if (isTouchUi()) 14.dp else 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A blank title falls back to the localized adult-content heading.
            Text("🔒  ${title.ifBlank { LocalStrings.current.adultContent }}",
                 color = T.white, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(LocalStrings.current.enterPin, color = T.txtMut, fontSize = 13.sp,
                 modifier = Modifier.padding(top = 4.dp))

            Spacer(Modifier.height(if (isTouchUi()) 10.dp else 18.dp))
            // PIN dots
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Dot i is filled orange when i < pin.length; for example, pin "12" fills dots 0
                // and 1.
                repeat(4) { i ->
                    Box(
                        Modifier.size(16.dp).clip(CircleShape)
                            .background(if (i < pin.length) T.orange else Color(0x33FFFFFF))
                    )
                }
            }
            // The wrong-PIN line stays visible until the next digit press resets `error`.
            if (error) {
                Text(LocalStrings.current.wrongPin, color = Color(0xFFFF5E5E), fontSize = 12.sp,
                     fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
            }

            // Numpad
            Spacer(Modifier.height(if (isTouchUi()) 10.dp else 18.dp))
            // In the bottom row, ⌫ deletes the last digit and ✕ dismisses the modal without
            // calling onSuccess.
            val keys = listOf(
                listOf("1", "2", "3"),
                listOf("4", "5", "6"),
                listOf("7", "8", "9"),
                listOf("⌫", "0", "✕"),
            )
            // The row and column indices are used only to attach the focus requester to the
            // top-left key, "1".
            keys.forEachIndexed { r, row ->
                Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Digits are appended only while fewer than four are entered, and each one
                    // clears the error. Backspace on an empty entry is ignored.
                    row.forEachIndexed { c, k ->
                        PinKey(k, onClick = {
                            when (k) {
                                "⌫" -> if (pin.isNotEmpty()) pin = pin.dropLast(1)
                                "✕" -> onDismiss()
                                else -> if (pin.length < 4) { error = false; pin += k }
                            }
                        }, modifier = if (r == 0 && c == 0) Modifier.focusRequester(requester) else Modifier)
                    }
                }
            }
        }
    }
}

/**
 * Same numeric-PIN keypad as [PinModal]'s, but it never compares against a known PIN — the
 * caller decides what to do with the entered 4 digits via [onComplete]. The modal resets its
 * own entry back to empty whenever [title] changes.
 *
 * @param title   big heading; a blank title shows the adult-content heading.
 * @param subtitle smaller line under the heading.
 * @param error   optional error line shown between the dots and the keys.
 * @param onComplete the full 4-digit entry, once the 4th digit is pressed.
 */
@Composable
fun PinEntryModal(
    title: String,
    subtitle: String,
    error: String? = null,
    onComplete: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keying remember on `title` discards the partial entry whenever the caller changes the
    // heading.
    var pin by remember(title) { mutableStateOf("") }

    // Back dismisses the modal.
    BackHandler { onDismiss() }
    val requester = remember { FocusRequester() }
    // Keyed on `title`, so focus returns to the "1" key each time the heading changes, not just on
    // first composition.
    LaunchedEffect(title) { runCatching { requester.requestFocus() } }

    // The entry is copied before `pin` is cleared, because clearing it first would lose the
    // digits. It is cleared before onComplete, so the dots are already empty whatever the caller
    // does next.
    LaunchedEffect(pin) {
        if (pin.length == 4) {
            val entered = pin
            pin = ""
            onComplete(entered)
        }
    }

    Box(
        Modifier.fillMaxSize().background(Color(0xCC000000)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .width(if (isTouchUi()) 360.dp else 420.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(T.panel)
                .padding(if (isTouchUi()) 14.dp else 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("🔒  ${title.ifBlank { LocalStrings.current.adultContent }}",
                 color = T.white, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = T.txtMut, fontSize = 13.sp,
                 modifier = Modifier.padding(top = 4.dp))

            Spacer(Modifier.height(if (isTouchUi()) 10.dp else 18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                repeat(4) { i ->
                    Box(
                        Modifier.size(16.dp).clip(CircleShape)
                            .background(if (i < pin.length) T.orange else Color(0x33FFFFFF))
                    )
                }
            }
            // The error comes from the caller and stays until the caller passes null; typing does
            // not hide it, unlike in PinModal.
            if (error != null) {
                Text(error, color = Color(0xFFFF5E5E), fontSize = 12.sp,
                     fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
            }

            Spacer(Modifier.height(if (isTouchUi()) 10.dp else 18.dp))
            val keys = listOf(
                listOf("1", "2", "3"),
                listOf("4", "5", "6"),
                listOf("7", "8", "9"),
                listOf("⌫", "0", "✕"),
            )
            keys.forEachIndexed { r, row ->
                Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Same key handling as PinModal, except there is no local error state to
                    // reset.
                    row.forEachIndexed { c, k ->
                        PinKey(k, onClick = {
                            when (k) {
                                "⌫" -> if (pin.isNotEmpty()) pin = pin.dropLast(1)
                                "✕" -> onDismiss()
                                else -> if (pin.length < 4) { pin += k }
                            }
                        }, modifier = if (r == 0 && c == 0) Modifier.focusRequester(requester) else Modifier)
                    }
                }
            }
        }
    }
}

/**
 * A square key tile that tracks its own focus and turns orange while focused; `clickable` makes it
 * respond to taps and D-pad centre presses alike. Tiles are 46dp on touch UIs and 60dp otherwise,
 * and `modifier` comes first in the chain so a caller's focusRequester sits ahead of the tile's
 * own modifiers.
 */
@Composable
private fun PinKey(key: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Updated by onFocusChanged, which is placed before `clickable` in the chain so it observes
    // the focus of the clickable node that follows it.
    var focused by remember { mutableStateOf(false) }
    val touchUi = isTouchUi()
    Box(
        modifier.size(if (touchUi) 46.dp else 60.dp).clip(RoundedCornerShape(12.dp))
            .background(if (focused) T.orange else T.card)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label turns white while focused and uses T.txt otherwise.
        Text(key, color = if (focused) T.white else T.txt,
             fontSize = if (touchUi) 17.sp else 20.sp, fontWeight = FontWeight.Bold)
    }
}
