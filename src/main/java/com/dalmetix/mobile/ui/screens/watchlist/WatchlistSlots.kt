/*
 * Holds fixed composable lambdas used as content slots for the watchlist screens. These are
 * section labels and empty-state hints for lazy list and lazy grid items, button and title text
 * for the remove-from-watchlist and delete-download dialogs, and a swipe-to-delete background.
 * Each is a val on an object, so every caller reuses one stored instance.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalmetix.mobile.ui.theme.Accent

object WatchlistSlots {

  /**
   * Same label as gridDownloadsLabel, differing only in its LazyItemScope receiver so it fits list
   * items.
   */
  internal val listDownloadsLabel: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("Downloads")
  }

  /**
   * The RowScope receiver matches Material 3 button content slots, where these dialog button texts
   * go.
   */
  internal val removeDialogCancel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val removeDialogTitle: @Composable () -> Unit = {
    Text(text = "Remove from Watchlist?")
  }

  internal val downloadDialogDelete: @Composable RowScope.() -> Unit = {
    Text(text = "Delete")
  }

  internal val downloadDialogCancel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val downloadDialogTitle: @Composable () -> Unit = {
    Text(text = "Delete download?")
  }

  internal val gridDownloadsLabel: @Composable LazyGridItemScope.() -> Unit = {
    SectionLabel("Downloads")
  }

  internal val gridEmptyHint: @Composable LazyGridItemScope.() -> Unit = {
    EmptyWatchlistHint()
  }

  internal val removeDialogConfirm: @Composable RowScope.() -> Unit = {
    Text(text = "Remove")
  }

  /**
   * Fills the whole slot with Accent and anchors the icon at the center-end, 20 dp in from the
   * trailing edge.
   */
  internal val swipeDeleteBackground: @Composable RowScope.() -> Unit = {
    Box(
      modifier = Modifier
        .fillMaxSize()
        .background(Accent)
        .padding(
          start = 0.dp,
          top = 0.dp,
          end = 20.dp,
          bottom = 0.dp
        ),
      contentAlignment = Alignment.CenterEnd
    ) {
      // The white tint contrasts with the Accent fill, and the contentDescription gives
      // accessibility services a label.
      Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "Remove",
        tint = Color.White
      )
    }
  }

  /**
   * Same hint as gridEmptyHint, typed for lazy list items instead of grid items.
   */
  internal val listEmptyHint: @Composable LazyItemScope.() -> Unit = {
    EmptyWatchlistHint()
  }
}
