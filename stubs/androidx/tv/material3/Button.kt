// Stand-in for androidx.tv:tv-material (androidx.tv.material3.Button, ButtonDefaults, ButtonColors,
// ExperimentalTvMaterial3Api), which no registry here serves: only the members the app uses. The TV
// button's focused colours are kept by tracking focus and handing the current pair on to
// androidx.compose.material3.Button.
package androidx.tv.material3

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTvMaterial3Api

class ButtonColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
)

object ButtonDefaults {
    @Composable
    fun colors(
        containerColor: Color,
        focusedContainerColor: Color,
        focusedContentColor: Color,
    ) = ButtonColors(containerColor, Color.White, focusedContainerColor, focusedContentColor)
}

@ExperimentalTvMaterial3Api
@Composable
fun Button(
    onClick: () -> Unit,
    colors: ButtonColors,
    content: @Composable RowScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    androidx.compose.material3.Button(
        onClick = onClick,
        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
            containerColor = if (focused) colors.focusedContainerColor else colors.containerColor,
            contentColor = if (focused) colors.focusedContentColor else colors.contentColor,
        ),
        interactionSource = interaction,
        content = content,
    )
}
