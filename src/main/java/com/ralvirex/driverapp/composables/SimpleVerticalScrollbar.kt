package com.ralvirex.driverapp.composables

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Dp

/**
 * Draws a scroll thumb at the right edge of a lazy list while it scrolls, fading out after. The
 * thumb's place and length follow the visible items' share of all items.
 */
fun Modifier.simpleVerticalScrollbar(state: LazyListState, width: Dp): Modifier = composed {
    val alpha by animateFloatAsState(
        targetValue = if (state.isScrollInProgress) 1f else 0f,
        animationSpec = tween(if (state.isScrollInProgress) 150 else 500),
        label = "scrollbar"
    )
    val color = MaterialTheme.colorScheme.onSurfaceVariant

    drawWithContent {
        drawContent()

        val visible = state.layoutInfo.visibleItemsInfo
        val total = state.layoutInfo.totalItemsCount
        val first = visible.firstOrNull()?.index
        if (first != null && total > 0 && (state.isScrollInProgress || alpha > 0f)) {
            val itemHeight = size.height / total
            drawRect(
                color = color,
                topLeft = Offset(size.width - width.toPx(), first * itemHeight),
                size = Size(width.toPx(), visible.size * itemHeight),
                alpha = alpha
            )
        }
    }
}
