/*
 * Shows the profile picker and, in its place, the profile editor: while editing holds a profile,
 * only ProfileEditor is composed, and closing the editor clears editing, which brings the tiles
 * back and refocuses the first one. A tile click is routed by mode: manage mode opens the editor,
 * the profile in use is picked directly, and any other pick goes through the PIN gate. The gate
 * parks the pending action in pinFor, and PinModal runs it only after the parental PIN is entered.
 * The editor saves through AppState's create, update and delete calls and closes only when they
 * report success.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.valnotor.iptvtv.data.Profile

/**
 * The avatars offered in the editor, one chip each; the chosen string is saved as the profile's
 * avatar and drawn as text on its tile.
 */
private val AVATARS = listOf("🦁", "🐼", "🦊", "🐸", "🐙", "🦄", "🚀", "⚽")

/**
 * "Who's watching?": the profiles with avatar and kids mark. Picking one runs PickProfile through
 * [AppState.pickProfile], which finishes the boot. Manage mode opens a profile's editor; the
 * last tile adds a profile (up to five). Leaving a kids profile asks for the parental PIN.
 */
@Composable
fun ProfilePickerScreen(app: AppState) {
    val s = LocalStrings.current
    // Manage mode: tile clicks open the editor instead of picking, and BACK or the Done button
    // leaves it.
    var managing by remember { mutableStateOf(false) }
    // The profile in the editor; a blank id is a new one.
    var editing by remember { mutableStateOf<Profile?>(null) }
    // What waits for the PIN while a kids profile is in use.
    var pinFor by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Runs the action at once unless the active profile is a kids one; then the action is parked
    // in pinFor, which shows PinModal, and it runs only after the PIN is entered.
    fun guarded(action: () -> Unit) { if (app.activeProfileIsKids) pinFor = action else action() }
    val first = remember { FocusRequester() }
    // Keyed on whether the editor is closed, so focus goes to the first tile on entry and again
    // each time the editor closes.
    LaunchedEffect(editing == null) { if (editing == null) requestFirstFocus(first) }
    // Enabled only in manage mode, so there BACK leaves manage mode; otherwise BACK is left to
    // other handlers.
    BackHandler(enabled = managing) { managing = false }
    // While a profile is in the editor, the editor replaces the whole picker and the early return
    // skips the picker layout; its onClose clears editing to bring the picker back.
    editing?.let { p -> ProfileEditor(app, p) { editing = null }; return }

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(T.bgGrad)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(s.whoWatching, color = T.white, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text(if (managing) s.manageHint else s.profileSubtitle, color = T.txtMut, fontSize = 14.sp,
                modifier = Modifier.padding(top = 6.dp))
            Spacer(Modifier.height(28.dp))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                app.profiles.forEachIndexed { i, p ->
                    val inUse = p.id == app.activeProfileId
                    // Joins the kids and in-use labels with a bullet; a profile with neither gets
                    // an empty tag, which the tile does not draw.
                    val tag = listOfNotNull(s.kidsTag.takeIf { p.isKids }, s.inUse.takeIf { inUse }).joinToString("  •  ")
                    // Only the first tile takes the requester used for initial focus.
                    ProfileTile(p.avatar, p.name, p.isKids, tag, if (i == 0) first else null) {
                        when {
                            managing -> editing = p
                            // Choosing the profile already in use needs no PIN, even when it is a
                            // kids profile.
                            inUse -> app.pickProfile(p.id)
                            else -> guarded { app.pickProfile(p.id) }
                        }
                    }
                }
                // New profiles can be added only while fewer than five exist; at five the add tile
                // goes and the limit note below shows instead.
                if (app.profiles.size < 5) {
                    // The add tile takes initial focus when there are no profiles, since no
                    // profile tile exists then.
                    ProfileTile("+", s.newProfile, false, "", if (app.profiles.isEmpty()) first else null) {
                        // Opens the editor on a blank profile whose empty id makes the editor
                        // create instead of update; the PIN gate applies as it does for switching.
                        guarded { editing = Profile("", "", null, false) }
                    }
                }
            }
            if (app.profiles.size >= 5) Text(s.profileLimit, color = T.orange, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
            Spacer(Modifier.height(28.dp))
            // Entering manage mode is PIN-gated, but leaving it is not.
            FocusButton(if (managing) s.done else s.manageProfiles) { if (managing) managing = false else guarded { managing = true } }
        }
        // The PIN is checked against app.parentalPin. Success clears pinFor before running the
        // parked action, and dismiss drops the action.
        pinFor?.let { action ->
            PinModal(app.parentalPin, s.exitKidsTitle, onSuccess = { pinFor = null; action() }, onDismiss = { pinFor = null })
        }
    }
}

@Composable
private fun ProfileTile(avatar: String?, name: String, kids: Boolean, tag: String, requester: FocusRequester?, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(18.dp)
    // The focus requester and onFocusChanged come before clickable so they bind to its focus
    // target; focused drives the border and the name colour.
    Column(
        Modifier.width(120.dp)
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Kids profiles get a different fill, and focus widens the border from 1 dp to 3 dp.
        Box(
            Modifier.size(104.dp).clip(shape).background(if (kids) Color(0xFF143A24) else T.card)
                .border(if (focused) 3.dp else 1.dp, if (focused) T.orange else Color(0x33FFFFFF), shape),
            contentAlignment = Alignment.Center,
        ) {
            // Without an avatar the name's first letter stands in.
            if (!avatar.isNullOrBlank()) Text(avatar, color = T.white, fontSize = 44.sp)
            else Text(name.take(1).uppercase(), color = T.orange, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        }
        Text(name, color = if (focused) T.white else T.txt, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 10.dp))
        // The tag line is drawn only when the picker passed a non-empty tag.
        if (tag.isNotEmpty()) Text(tag, color = if (kids) Color(0xFF6FDD8B) else T.txtMut, fontSize = 11.sp)
    }
}

/** New or existing profile: name (TvKeyboard on TV), avatar, kids mode; save, cancel, delete. */
@Composable
internal fun ProfileEditor(app: AppState, p: Profile, onClose: () -> Unit) {
    val s = LocalStrings.current
    val touch = isTouchUi()
    // An empty id marks a profile not yet created. It picks the title, decides whether save
    // creates or updates, and hides Delete.
    val isNew = p.id.isEmpty()
    // Edit state is seeded once from p and is written back only by save.
    var name by remember { mutableStateOf(p.name) }
    var avatar by remember { mutableStateOf(p.avatar) }
    var kids by remember { mutableStateOf(p.isKids) }
    // Set while a create, update or delete is pending, so repeated presses do not send it twice.
    var busy by remember { mutableStateOf(false) }
    val nameFocus = remember { FocusRequester() }
    val firstKey = remember { FocusRequester() }
    BackHandler { onClose() }
    LaunchedEffect(Unit) { requestFirstFocus(nameFocus) }
    // Shared completion for save and delete. It always clears busy but closes only on success, so
    // a failed call keeps the editor open with the entries intact.
    val done: (Boolean) -> Unit = { ok -> busy = false; if (ok) onClose() }
    fun save() {
        // A blank name is not saved, and the name is trimmed, so "  Living Room " is stored as
        // "Living Room".
        if (busy || name.isBlank()) return
        busy = true
        if (isNew) app.createProfile(name.trim(), avatar, kids, done)
        else app.updateProfile(p.id, name.trim(), avatar, kids, done)
    }

    Row(Modifier.fillMaxSize().background(Color(0xF2140A1F))) {
        Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(28.dp)) {
            Text(if (isNew) s.newProfile else s.editProfile, color = T.white, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // OK on the field moves focus to the first key of the on-screen keyboard. runCatching
            // covers the touch layout, where no keyboard is composed and requestFocus on an
            // unattached requester throws.
            KeyboardField(s.profileName, name, { name = it }, touch, active = true, requester = nameFocus,
                onSelect = {}, onOk = { runCatching { firstKey.requestFocus() } })
            Text(s.chooseAvatar, color = T.txtMut, fontSize = 12.sp, modifier = Modifier.padding(top = 16.dp, bottom = 6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is marked only when its avatar equals the current one, so a saved avatar
                // outside this list shows no marked chip and is kept unless one is picked.
                AVATARS.forEach { a -> ChoiceChip(a, a == avatar) { avatar = a } }
            }
            Spacer(Modifier.height(14.dp))
            FocusButton(if (kids) s.kidsActive else s.makeKids) { kids = !kids }
            if (kids) Text(s.kidsHint, color = T.txtMut, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                FocusButton(s.save) { save() }
                FocusButton(s.cancel, onClick = onClose)
                // Delete goes through the same busy guard and done callback as save.
                if (!isNew) FocusButton(s.deleteBtn) { if (!busy) { busy = true; app.deleteProfile(p.id, done) } }
            }
        }
        // The on-screen keyboard is shown only on the non-touch layout.
        if (!touch) {
            Box(Modifier.width(460.dp).fillMaxHeight().padding(vertical = 24.dp, horizontal = 16.dp)) {
                // Keys edit name directly, and backspace on an empty name leaves it empty; the
                // name field's requester is passed as leftExit.
                TvKeyboard(
                    onKey = { name += it }, onBackspace = { name = name.dropLast(1) }, onClear = { name = "" },
                    firstKey = firstKey, leftExit = nameFocus,
                )
            }
        }
    }
}
