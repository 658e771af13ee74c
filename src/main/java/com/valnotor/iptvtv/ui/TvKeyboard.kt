package com.valnotor.iptvtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Teclado na tela.
 * Auto-dimensiona as teclas para CABER no espaço disponível (7 ou 8 linhas) sem rolar.
 * [firstKey] é ligado à primeira tecla (http://); [leftExit] é para onde a seta esquerda
 * salta a partir da primeira coluna — evita o foco cair "no nada".
 * Opcional [onNext]: botão [nextLabel] antes da linha de ações.
 */
@Composable
fun TvKeyboard(
    onKey: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    firstKey: FocusRequester? = null,
    leftExit: FocusRequester? = null,
    onNext: (() -> Unit)? = null,
    nextLabel: String = "Avançar  →",
) {
    // Shift only changes single-letter keys, so digits and symbols stay the same whatever its
    // value.
    var shift by remember { mutableStateOf(false) }
    // Each token separated by a space becomes one key, so the widest row has 10 keys, matching the
    // 10-column width calculation below.
    val rows = listOf(
        "1 2 3 4 5 6 7 8 9 0",
        "q w e r t y u i o p",
        "a s d f g h j k l",
        "z x c v b n m . -",
        "_ : / @",
    )
    BoxWithConstraints(Modifier.fillMaxSize(), Alignment.Center) {
        val gap = 6.dp
        // linha http/https + 5 linhas de teclas + Avançar opcional + linha de ações
        val totalRows = if (onNext != null) 8 else 7
        // The width is split into 10 columns with 9 gaps. For example, with maxWidth 600dp this
        // gives (600 - 54) / 10 = 54.6dp, which is clamped to 48dp. With 7 rows and maxHeight
        // 300dp, the key height is (300 - 36) / 7 ≈ 37.7dp.
        val stepW = (maxWidth - gap * 9) / 10
        val stepH = (maxHeight - gap * (totalRows - 1)) / totalRows
        // Below the minimum sizes of 22dp by 18dp the grid grows past the container instead of
        // shrinking further, because nothing scrolls.
        val keyW = stepW.coerceIn(22.dp, 48.dp)
        val keyH = stepH.coerceIn(18.dp, 46.dp)
        // The font scales with key height. A 37.7dp key gives about 13.6sp, and a 46dp key gives
        // 16.6sp, which is clamped to 15sp.
        val fontSize = (keyH.value * 0.36f).coerceIn(10f, 15f).sp

        Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally) {
            // Teclas grandes no topo para inserir o protocolo completo (http(s)://).
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(gap)) {
                // Both protocol keys are marked selected, so they stay tinted orange even when
                // they are not focused.
                Key("http://", keyW * 2.4f, keyH, fontSize, selected = true, focusRequester = firstKey, leftExit = leftExit) { onKey("http://") }
                Key("https://", keyW * 2.4f, keyH, fontSize, selected = true) { onKey("https://") }
            }
            for (row in rows) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(gap)) {
                    row.split(" ").forEachIndexed { i, k0 ->
                        val k = if (shift && k0.length == 1 && k0[0].isLetter()) k0.uppercase() else k0
                        Key(k, keyW, keyH, fontSize, leftExit = if (i == 0) leftExit else null) { onKey(k) }
                    }
                }
            }
            if (onNext != null) {
                // The width keyW * 10 + gap * 9 spans exactly one full 10-key character row.
                Key(nextLabel, keyW * 10 + gap * 9, keyH, fontSize, selected = true, leftExit = leftExit) { onNext() }
            }
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(gap)) {
                // The action row totals 8.1 key widths plus 5 gaps, so it stays narrower than a
                // character row. The shift key's label and highlight both follow shift.
                Key(if (shift) "⇧ ON" else "⇧", keyW * 1.7f, keyH, fontSize, selected = shift, leftExit = leftExit) { shift = !shift }
                // The space key is as wide as three adjacent character keys, including the two
                // gaps between them.
                Key(LocalStrings.current.keySpace, keyW * 3f + gap * 2, keyH, fontSize) { onKey(" ") }
                Key("⌫", keyW * 1.4f, keyH, fontSize) { onBackspace() }
                Key(LocalStrings.current.keyClear, keyW * 2f, keyH, fontSize) { onClear() }
            }
        }
    }
}

@Composable
private fun Key(
    text: String,
    width: Dp,
    height: Dp,
    fontSize: TextUnit,
    selected: Boolean = false,
    focusRequester: FocusRequester? = null,
    leftExit: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // This value is set only by onFocusChanged. It drives the solid orange fill, while selected
    // alone gives only a translucent tint.
    var focused by remember { mutableStateOf(false) }
    val border = if (focused || selected) T.orange else Color(0x26A9D4FF)
    // The focusRequester, focusProperties and onFocusChanged modifiers sit before clickable, which
    // supplies the focus target they act on.
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            // Força a seta ESQUERDA desta tecla a saltar para [leftExit].
            .then(if (leftExit != null) Modifier.focusProperties { left = leftExit } else Modifier)
            .clip(RoundedCornerShape(9.dp))
            .background(if (focused) T.orange else Color(if (selected) 0x40FF7A29 else 0x1AA9D4FF))
            .border(1.dp, border, RoundedCornerShape(9.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Texto numa só linha + maxLines=1 + Clip: impede qualquer quebra em "/", "_", etc.
        Text(
            text = text,
            color = if (focused || selected) T.white else T.txt,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
        )
    }
}
