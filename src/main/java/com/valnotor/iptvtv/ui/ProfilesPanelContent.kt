/*
 * Renders the profile list inside a column, one row per profile with an avatar tile, the name, a
 * type tag, an in-use marker and action buttons, then a create button or a limit notice. Apart
 * from the direct call to app.pickProfile, the buttons only write into the MutableState holders
 * passed in (profSwitchPin, profTarget, profEditing), and the caller reads those to act on the
 * choice.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.valnotor.iptvtv.data.Profile

@Composable
fun ColumnScope.ProfilesPanelContent(strings: Strings, app: AppState,
    profSwitchPin: MutableState<String?>,
    profTarget: MutableState<Profile?>, profEditing: MutableState<Boolean>) {
    Text(strings.profilesPanelHint, modifier = Modifier.padding(bottom = 10.dp), color = T.txtDim, fontSize = 11.sp)
    app.profiles.forEach { p ->
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Kids profiles get a green tile. All other profiles use the card colour.
            Box(modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(if (p.isKids) Color(0xFF143A24) else T.card)
                .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
                // A non-blank avatar is shown as large text. Otherwise the tile shows the name's
                // first character in upper case, and an empty name leaves the tile blank.
                if (!p.avatar.isNullOrBlank()) Text(p.avatar!!, fontSize = 22.sp) else Text(p.name.take(1).uppercase(), color = T.orange, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(p.name, color = T.white, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text((if (p.isKids) strings.kidsTag else strings.standardTag) + (if (p.id == app.activeProfileId) "  •  " + strings.inUseLow else ""),
                    color = if (p.id == app.activeProfileId) Color(0xFF6FDD8B) else T.txtMut, fontSize = 11.sp)
            }
            // The active profile gets only an Edit button, because switching to it would do
            // nothing.
            if (p.id != app.activeProfileId) {
                // If the active profile is a kids profile, switching away does not call
                // pickProfile. The target id is put in profSwitchPin for the caller to handle.
                FocusButton(strings.bUse, onClick = { if (app.activeProfileIsKids) profSwitchPin.value = p.id else app.pickProfile(p.id) })
                Spacer(Modifier.width(8.dp))
            }
            // The target is set before the editing flag is raised, so the editor sees the chosen
            // profile.
            FocusButton(strings.edit, onClick = { profTarget.value = p; profEditing.value = true })
        }
    }
    Spacer(Modifier.height(12.dp))
    // The New button stays while there are fewer than five profiles. It sets a null target, which
    // is how creating a profile differs from editing one.
    if (app.profiles.size < 5) FocusButton(strings.bNewProfile, onClick = { profTarget.value = null; profEditing.value = true })
    else Text(strings.profileLimit, color = T.orange, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}
