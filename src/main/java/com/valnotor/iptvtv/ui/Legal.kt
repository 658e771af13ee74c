/*
 * Three TV-oriented Compose UIs: a full-screen disclaimer the user must accept or leave, an exit
 * confirmation overlay, and a dialog that shows the same disclaimer text again. Each one only
 * calls the lambdas it is given, so the caller decides what accepting, exiting or closing does and
 * when the UI leaves composition. Each creates FocusRequesters and, from a LaunchedEffect, moves
 * D-pad focus to one chosen button after a short delay. Every focus request is wrapped in
 * runCatching because requestFocus throws if its requester is not yet attached to a laid-out node.
 * Visible text comes from LocalStrings.current.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

/**
 * Full-screen legal disclaimer screen. The user accepts the text or
 * exits the app; the Back key is handled as exit.
 */
@Composable
fun DisclaimerScreen(onAccept: () -> Unit, onExit: () -> Unit) {
    // While this screen is composed, Back goes to onExit instead of the normal back handling, so
    // the disclaimer cannot be skipped with Back.
    BackHandler { onExit() }
    // remember keeps one requester across recompositions; it is attached to the Agree button
    // below.
    val firstFocus = remember { FocusRequester() }
    // Runs once when the screen enters composition. After waiting 80 ms it makes one focus
    // attempt, and a failure is swallowed, so the screen can appear with no focused button.
    LaunchedEffect(Unit) {
        delay(80)
        runCatching { firstFocus.requestFocus() }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(Color(0xFF150B23), Color(0xFF0B0613))),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The card takes 74% of the width and 88% of the height of the full-screen Box.
        Column(
            Modifier
                .fillMaxWidth(0.74f)
                .fillMaxHeight(0.88f)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0x14A9D4FF))
                .border(1.dp, Color(0x33A9D4FF), RoundedCornerShape(20.dp))
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Aura ", color = T.white, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("Player", color = T.orange, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                LocalStrings.current.legalTitle,
                color = T.orange,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp,
            )
            Spacer(Modifier.height(16.dp))
            // weight(1f) gives the text whatever height is left after the fixed rows, and
            // verticalScroll lets long text scroll inside that space, so the buttons stay on
            // screen.
            Text(
                LocalStrings.current.legalDisclaimer,
                color = T.txt,
                fontSize = 14.sp,
                lineHeight = 21.sp,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            )
            Spacer(Modifier.height(18.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Agree receives the initial focus, so pressing OK straight away accepts.
                FocusButton(LocalStrings.current.legalAgree, focusRequester = firstFocus, onClick = onAccept)
                FocusButton(LocalStrings.current.exit, onClick = onExit)
            }
        }
    }
}

/**
 * App exit confirmation. Focus starts on the "Cancel" button;
 * the Back key cancels.
 */
@Composable
fun ExitAppDialog(onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Each button needs its own requester so the focusProperties below can point to the other
    // button.
    val exitFocus = remember { FocusRequester() }
    val cancelFocus = remember { FocusRequester() }
    BackHandler { onCancel() }

    // Tries at most 8 times until the focus request succeeds.
    LaunchedEffect(Unit) {
        // Worked case: each pass waits 40 ms and then tries. If the third try succeeds, the effect
        // returns after about 120 ms. If all eight fail, it gives up after about 320 ms and focus
        // is left where it was.
        repeat(8) {
            delay(40)
            if (runCatching { cancelFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }

    // This is a plain full-screen Box, not a Dialog window, so the translucent backdrop covers
    // only what is composed beneath it, and the BackHandler above handles Back.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xCC0A0614)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .width(440.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFF231634), Color(0xFF160C24)),
                    ),
                )
                .border(1.dp, Color(0x40FF7A29), RoundedCornerShape(20.dp))
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                LocalStrings.current.exitAppTitle,
                color = T.white,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(LocalStrings.current.closeAppQ, color = T.txtMut, fontSize = 13.sp)
            Spacer(Modifier.height(20.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Left and Right both move to Cancel, while Up and Down point back to Exit. For
                // example, Right from Exit goes to Cancel and Up stays on Exit, so the D-pad can
                // never move focus to content behind the overlay.
                FocusButton(
                    LocalStrings.current.exit,
                    modifier = Modifier.focusProperties {
                        left = cancelFocus
                        right = cancelFocus
                        up = exitFocus
                        down = exitFocus
                    },
                    focusRequester = exitFocus,
                    onClick = onConfirm,
                )
                // This mirrors the Exit button, so focus only ever alternates between the two
                // buttons.
                FocusButton(
                    LocalStrings.current.cancel,
                    modifier = Modifier.focusProperties {
                        left = exitFocus
                        right = exitFocus
                        up = cancelFocus
                        down = cancelFocus
                    },
                    focusRequester = cancelFocus,
                    onClick = onCancel,
                )
            }
        }
    }
}

/**
 * Shows the legal disclaimer text as a dialog; it closes with the "Close" button or
 * the Back key.
 */
@Composable
fun DisclaimerDialog(onClose: () -> Unit) {
    val closeFocus = remember { FocusRequester() }
    // With usePlatformDefaultWidth off, the dialog content can fill the screen. Back and other
    // dismiss requests call onClose, so the dialog disappears only if the caller then stops
    // composing it.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnBackPress = true),
    ) {
        // Placed inside the dialog content, this starts with the dialog's composition. It makes
        // one focus attempt after 60 ms.
        LaunchedEffect(Unit) {
            delay(60)
            runCatching { closeFocus.requestFocus() }
        }
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xCC0A0614)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier
                    .fillMaxWidth(0.74f)
                    .fillMaxHeight(0.86f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(
                        Brush.verticalGradient(
                            listOf(Color(0xFF241735), Color(0xFF160C24)),
                        ),
                    )
                    .border(1.dp, Color(0x59A9D4FF), RoundedCornerShape(20.dp))
                    .padding(26.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    LocalStrings.current.legalShort,
                    color = T.orange,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp,
                )
                Spacer(Modifier.height(14.dp))
                // This is the same disclaimer string as the screen above. The weight-and-scroll
                // setup keeps the Close button visible however long the text is.
                Text(
                    LocalStrings.current.legalDisclaimer,
                    color = T.txtMut,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                )
                Spacer(Modifier.height(16.dp))
                // This is the only button, and it receives the initial focus, so OK closes the
                // dialog right away.
                FocusButton(LocalStrings.current.close, focusRequester = closeFocus, onClick = onClose)
            }
        }
    }
}
