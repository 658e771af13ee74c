package com.valnotor.iptvtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.valnotor.iptvtv.data.Activation
import com.valnotor.iptvtv.data.NetDiagnosis
import com.valnotor.iptvtv.data.NetDiagnostic
import com.valnotor.iptvtv.data.NetVerdict
import com.valnotor.iptvtv.data.PrivateDns
import kotlinx.coroutines.launch

/**
 * Sign-in for a first start or an added list: by server code (resolved by the backend) or by the
 * server's DNS, each with user and password. TV types on [TvKeyboard] into the field last focused;
 * touch gets text fields kept above the soft keyboard. "Test connection" diagnoses the entered
 * server and hands the result to [reportProblem].
 */
@Composable
fun ActivationScreen(
    ui: ActivationUi,
    code: String?,
    mac: String?,
    onCancel: () -> Unit,
    onLogin: (mode: String, code: String, dns: String, user: String, pass: String) -> Unit,
    reportProblem: (NetDiagnosis) -> Unit,
) {
    val s = LocalStrings.current
    val ctx = LocalContext.current
    val touch = isTouchUi()
    val scope = rememberCoroutineScope()
    BackHandler { onCancel() }

    // "code" or "dns"; it also names the first field's entry in [text].
    var mode by remember { mutableStateOf("code") }
    val text = remember { mutableStateMapOf<String, String>() }
    // Field 0 is the server code or the DNS (by mode), 1 the user, 2 the password.
    fun key(i: Int) = when (i) { 0 -> mode; 1 -> "user"; else -> "pass" }
    fun valueOf(i: Int) = text[key(i)].orEmpty()
    fun setValue(i: Int, v: String) { text[key(i)] = v }
    var active by remember { mutableIntStateOf(0) }
    val fieldFocus = remember { List(3) { FocusRequester() } }
    val firstKey = remember { FocusRequester() }
    LaunchedEffect(Unit) { requestFirstFocus(fieldFocus[0]) }

    var diagRunning by remember { mutableStateOf(false) }
    var verdict by remember { mutableStateOf<NetVerdict?>(null) }
    val loading = ui is ActivationUi.Loading
    fun login() = onLogin(mode, text["code"].orEmpty(), text["dns"].orEmpty(), valueOf(1), valueOf(2))
    fun diagnose() {
        if (diagRunning) return
        diagRunning = true; verdict = null
        val byCode = mode == "code"
        val (server, user, pass) = Triple(valueOf(0), valueOf(1), valueOf(2))
        scope.launch {
            // The server behind a code is its first DNS; a DNS typed bare gets http:// first.
            val url = if (byCode) fetchServerInfo(server.trim())?.dns?.firstOrNull()
                      else server.takeIf { it.isNotBlank() }?.let(Activation::normalizeDns)
            val d = url?.let { NetDiagnostic.diagnose(it, user, pass) }
            verdict = d?.verdict ?: NetVerdict.UNKNOWN
            if (d != null) reportProblem(d)
            diagRunning = false
        }
    }

    Row(Modifier.fillMaxSize().background(Brush.verticalGradient(T.bgGrad))) {
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())
                .padding(horizontal = if (touch) 18.dp else 36.dp, vertical = 24.dp),
        ) {
            Text(s.enterYourList, color = T.white, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(s.trialFree, color = T.orange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 4.dp))
            Spacer(Modifier.height(12.dp))
            // The device's own data, for the panel and the client page.
            Column(
                Modifier.clip(RoundedCornerShape(12.dp)).background(Color(0x14A9D4FF))
                    .border(1.dp, T.line, RoundedCornerShape(12.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Text(s.accessDataAccount, color = T.orange, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                Text("${s.deviceCodeColon} ${code ?: s.generatingLow}", color = T.white, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                if (mac != null) Text("MAC: $mac", color = T.txtMut, fontSize = 12.sp)
                Text(s.enterAtPrefix + CLIENT_LIST_PAGE_URL, color = T.txtMut, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ChoiceChip(s.serverCodeField, mode == "code") { mode = "code" }
                ChoiceChip(s.serverDnsField, mode == "dns") { mode = "dns" }
            }
            Spacer(Modifier.height(14.dp))
            Text(s.accessData, color = T.orange, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            if (!touch) Text(s.tapFieldHint, color = T.txtDim, fontSize = 11.sp)
            val labels = listOf(if (mode == "code") s.serverCodeField else s.serverDnsField, s.iUser, s.passwordField)
            labels.forEachIndexed { i, label ->
                KeyboardField(label, valueOf(i), { setValue(i, it) }, touch, active == i, mask = i == 2,
                    requester = fieldFocus[i], onSelect = { active = i }, onOk = { runCatching { firstKey.requestFocus() } })
            }
            Spacer(Modifier.height(12.dp))
            (ui as? ActivationUi.Error)?.let { Text(it.msg, color = Color(0xFFFF5E5E), fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                FocusButton(if (loading) s.connectingTxt else s.signIn) { if (!loading) login() }
                FocusButton(if (diagRunning) s.diagnosing else s.testConnection) { diagnose() }
                FocusButton(s.cancel, onClick = onCancel)
            }
            verdict?.let { v ->
                Text(diagText(s, v), color = if (v == NetVerdict.OK) Color(0xFF6FDD8B) else T.orange2,
                    fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
                if (v == NetVerdict.OPERATOR_DNS_BLOCK) {
                    Spacer(Modifier.height(8.dp))
                    FocusButton(s.enablePrivateDns) { PrivateDns.openSettings(ctx) }
                    Text(s.privateDnsTip, color = T.txtMut, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
        }
        if (!touch) {
            Box(Modifier.width(460.dp).fillMaxHeight().padding(vertical = 24.dp, horizontal = 16.dp)) {
                TvKeyboard(
                    onKey = { setValue(active, valueOf(active) + it) },
                    onBackspace = { setValue(active, valueOf(active).dropLast(1)) },
                    onClear = { setValue(active, "") },
                    firstKey = firstKey,
                    leftExit = fieldFocus[active],
                    // Next goes to the following field; from the password it signs in.
                    onNext = {
                        if (active < 2) { active++; runCatching { fieldFocus[active].requestFocus() } }
                        else if (!loading) login()
                    },
                )
            }
        }
    }
}

internal fun diagText(s: Strings, v: NetVerdict): String = when (v) {
    NetVerdict.OK -> s.diagOk
    NetVerdict.OPERATOR_DNS_BLOCK -> s.diagOperatorDns
    NetVerdict.IP_BLOCK_OR_DOWN -> s.diagIpBlock
    NetVerdict.GEO_BLOCK -> s.diagGeo
    NetVerdict.AUTH_INVALID -> s.diagAuth
    NetVerdict.DOMAIN_DEAD -> s.diagDomainDead
    NetVerdict.NO_INTERNET -> s.diagNoInternet
    NetVerdict.UNKNOWN -> s.diagUnknown
}

/** One of a few choices (mode, avatar): orange edge when chosen, filled orange while focused. */
@Composable
internal fun ChoiceChip(text: String, selected: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier.clip(RoundedCornerShape(10.dp))
            .background(if (focused) T.orange else if (selected) Color(0x40FF7A29) else T.card)
            .border(1.dp, if (selected || focused) T.orange else T.line, RoundedCornerShape(10.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
    ) {
        Text(text, color = if (focused || selected) T.white else T.txtMut, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A labelled text field. Touch: a real text field, scrolled above the soft keyboard when focused
 * (bringTouchInputIntoView). TV: the field shows what [TvKeyboard] typed; focusing it makes it the
 * keyboard's target ([onSelect]) and OK jumps to the keyboard ([onOk]).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun KeyboardField(
    label: String, value: String, onValue: (String) -> Unit, touch: Boolean, active: Boolean,
    mask: Boolean = false, requester: FocusRequester, onSelect: () -> Unit, onOk: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    if (touch) {
        val scope = rememberCoroutineScope()
        val bring = remember { BringIntoViewRequester() }
        val size = remember { mutableStateOf(IntSize.Zero) }
        val margin = with(LocalDensity.current) { 24.dp.toPx() }
        Column(Modifier.padding(top = 10.dp)) {
            Text(label, color = T.txtMut, fontSize = 12.sp)
            BasicTextField(
                value = value,
                onValueChange = onValue,
                singleLine = true,
                textStyle = TextStyle(T.white, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                cursorBrush = SolidColor(T.orange),
                visualTransformation = if (mask) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp).padding(top = 4.dp)
                    .bringIntoViewRequester(bring).onSizeChanged { size.value = it }
                    .focusRequester(requester)
                    .onFocusChanged {
                        focused = it.isFocused
                        if (it.isFocused) { onSelect(); scope.launch { bringTouchInputIntoView(bring, margin, size) } }
                    }
                    .clip(shape).background(T.card)
                    .border(1.dp, if (focused) T.orange else T.line, shape)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            )
        }
    } else {
        Column(
            Modifier.padding(top = 10.dp).fillMaxWidth()
                .focusRequester(requester)
                .onFocusChanged { focused = it.isFocused; if (it.isFocused) onSelect() }
                .clickable { onSelect(); onOk() },
        ) {
            Text(label, color = if (focused) T.orange else T.txtMut, fontSize = 12.sp)
            Box(
                Modifier.padding(top = 4.dp).fillMaxWidth().heightIn(min = 44.dp).clip(shape)
                    .background(if (focused) Color(0x40FF7A29) else T.card)
                    .border(if (focused) 2.dp else 1.dp, if (focused || active) T.orange else T.line, shape)
                    .padding(horizontal = 14.dp, vertical = 11.dp),
            ) {
                Text(if (mask) "•".repeat(value.length) else value, color = T.white, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
