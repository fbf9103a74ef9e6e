// Stand-in for androidx.tv.material3, which no registry reachable here serves. It holds only what
// the app's LauncherCard calls, built on Compose foundation; it is not the real library.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

@RequiresOptIn(message = "This TV Material API is experimental.")
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTvMaterial3Api

class CardColors(val containerColor: Color, val contentColor: Color, val focusedContentColor: Color, val pressedContentColor: Color)

class CardShape(val shape: Shape)

/**
 * Only the focused scale exists here; the library's CardScale also has a pressed scale, so a
 * pressed card here stays at its focused size.
 */
class CardScale(val focusedScale: Float)

class CardBorder(val border: Border, val focusedBorder: Border)

class Border(val border: BorderStroke) {
    companion object {
        val None = Border(BorderStroke(0.dp, Color.Transparent))
    }
}

object CardDefaults {
    fun colors(containerColor: Color, contentColor: Color, focusedContentColor: Color, pressedContentColor: Color) =
        CardColors(containerColor, contentColor, focusedContentColor, pressedContentColor)

    fun shape(shape: Shape) = CardShape(shape)

    fun scale(focusedScale: Float) = CardScale(focusedScale)

    fun border(border: Border, focusedBorder: Border) = CardBorder(border, focusedBorder)
}

/** The colours of the surrounding Material 3 theme. */
object MaterialTheme {
    val colorScheme: ColorScheme
        /**
         * Returns the Compose Material 3 scheme, whereas the library's TV MaterialTheme has a
         * ColorScheme of its own.
         */
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.colorScheme
}

/**
 * A focusable card: the remote's select key (centre or Enter) on the focused card calls onClick.
 * While focused it is scaled and drawn with the focused border and content colour.
 */
@ExperimentalTvMaterial3Api
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: CardShape,
    colors: CardColors,
    scale: CardScale,
    border: CardBorder,
    content: @Composable ColumnScope.() -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    var pressed by remember { mutableStateOf(false) }
    val factor = if (focused) scale.focusedScale else 1f
    val stroke = if (focused) border.focusedBorder.border else border.border.border
    val contentColor = when {
        pressed -> colors.pressedContentColor
        focused -> colors.focusedContentColor
        else -> colors.contentColor
    }
    // The container colour here never changes with focus or press and no glow is drawn, while the
    // library's card has focused and pressed container colours.
    Column(
        modifier
            .graphicsLayer { scaleX = factor; scaleY = factor }
            .onFocusChanged { focused = it.isFocused }
            .onKeyEvent {
                if (it.key != Key.DirectionCenter && it.key != Key.Enter && it.key != Key.NumPadEnter) return@onKeyEvent false
                pressed = it.type == KeyEventType.KeyDown
                if (it.type == KeyEventType.KeyUp) onClick()
                true
            }
            .focusable()
            .border(stroke, shape.shape)
            .background(colors.containerColor, shape.shape)
            .clip(shape.shape),
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) { content() }
    }
}
