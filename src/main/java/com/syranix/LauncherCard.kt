/*
 * Wraps the TV Material Card in one shared look: a translucent black container, white content,
 * rounded corners, a slight zoom on focus, and a border that shows when the card is focused or
 * when the caller marks it selected. Clicks reach the handler by two paths. One is the card's own
 * onClick, used for key and remote presses. The other is a tap detector on the pointer input, so
 * touch taps call the same handler.
 */
package com.syranix

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardColors
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.MaterialTheme

@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun LauncherCard(
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    isSelected: Boolean = false,
    radius: Dp = 12.dp,
    color: CardColors = CardDefaults.colors(
        containerColor = Color.Black.copy(alpha = 0.6f),
        contentColor = Color.White,
        focusedContentColor = Color.White,
        pressedContentColor = Color.White,
    ),
    borderColor: Color = MaterialTheme.colorScheme.primary,
    borderWidth: Dp = 1.dp,
    content: @Composable () -> Unit,
) {
    // The tap detector is installed once, with key Unit, so it reads this updated state to call
    // the newest onClick after recomposition rather than the one captured first.
    val latestClick = rememberUpdatedState(onClick)
    // One border object serves both the selected state and the focused state.
    val activeBorder = Border(border = BorderStroke(borderWidth, borderColor))
    Card(
        onClick = onClick,
        modifier = modifier
            .pointerInput(Unit) { detectTapGestures { latestClick.value() } },
        shape = CardDefaults.shape(RoundedCornerShape(radius)),
        colors = color,
        scale = CardDefaults.scale(focusedScale = 1.05f),
        border = CardDefaults.border(
            border = if (isSelected) activeBorder else Border.None,
            focusedBorder = activeBorder,
        ),
    ) { content() }
}
