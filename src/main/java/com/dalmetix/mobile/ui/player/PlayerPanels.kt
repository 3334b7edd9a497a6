/*
 * Draws the player's overlay panels: a stream-server picker, a subtitle picker, and two
 * full-screen message screens, each with a back button and one action. The public composables only
 * turn their data into labels. They delegate layout to two private composables: PickerPanel, a
 * dimmed frame with a scrolling card of PickerRow items, and MessageScreen. No selection state is
 * kept here: callers pass the current choice in and receive picks, closes and actions through
 * callbacks.
 */
package com.dalmetix.mobile.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmetix.mobile.data.remote.StreamServer
import com.dalmetix.mobile.data.remote.StreamServers
import com.dalmetix.mobile.ui.theme.Accent
import com.dalmetix.mobile.ui.theme.OnSurface
import com.dalmetix.mobile.ui.theme.OnSurfaceVariant
import com.dalmetix.mobile.ui.theme.Surface

/** The player's server list; the one playing is marked, a tap on another calls [onPick]. */
@Composable
fun SourcePicker(
    servers: List<StreamServer>,
    currentId: String?,
    onPick: (StreamServer) -> Unit,
    onClose: () -> Unit,
) {
    // Each row shows the server's label and a speed label looked up by its id. The row whose id
    // equals currentId is marked, and a null currentId marks none.
    PickerPanel("Source", pickerCloseIcon, onClose) {
        servers.forEach { server ->
            PickerRow(server.label, StreamServers.speedLabel(server.id), server.id == currentId) { onPick(server) }
        }
    }
}

/** Subtitles off, the stream's own, or a search on OpenSubtitles. */
@Composable
internal fun SubtitlePicker(
    current: CaptionChoice,
    onPick: (CaptionChoice) -> Unit,
    onClose: () -> Unit,
) {
    PickerPanel("Subtitles", pickerCloseIcon, onClose) {
        // One row per CaptionChoice entry, in declaration order. The when is an exhaustive
        // expression, so a new entry won't compile until it is given a label.
        CaptionChoice.entries.forEach { choice ->
            val label = when (choice) {
                CaptionChoice.Off -> "Off"
                CaptionChoice.Stream -> "From the stream"
                CaptionChoice.Search -> "Search OpenSubtitles"
            }
            // An empty detail makes PickerRow skip its second text.
            PickerRow(label, "", choice == current) { onPick(choice) }
        }
    }
}

/** Shown when no server could play the title. */
@Composable
fun PlaybackRetryScreen(message: String, onRetry: () -> Unit, onBack: () -> Unit) {
    // Both message screens share MessageScreen and its back icon; only the message and the action
    // label differ.
    MessageScreen(messageScreenBackIcon, onBack, message, "Try again", onRetry)
}

/** Shown at the end of a title with no next episode. */
@Composable
fun RewatchScreen(title: String, onRewatch: () -> Unit, onBack: () -> Unit) {
    MessageScreen(messageScreenBackIcon, onBack, title, "Watch again", onRewatch)
}

// A dimmed full frame with a centred card: a title, its close icon and the rows.
@Composable
private fun PickerPanel(
    title: String,
    closeIcon: @Composable () -> Unit,
    onClose: () -> Unit,
    rows: @Composable ColumnScope.() -> Unit,
) {
    // A tap on the dimmed area around the card closes the panel.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // The card is 90% of the frame's width, capped at 420dp: 360dp on a 400dp frame, 420dp on
        // a 600dp one. The padding comes before verticalScroll, so it stays fixed outside the
        // scrolling content.
        Column(
            Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth(0.9f)
                .clip(RoundedCornerShape(14.dp))
                .background(Surface)
                // Taps inside the card don't close it.
                .clickable(enabled = false) {}
                .padding(vertical = 8.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // The title takes all the remaining width, so the close icon stays at the right end of
            // the header.
            Row(Modifier.padding(start = 20.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), color = OnSurface, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                IconButton(onClick = onClose, content = closeIcon)
            }
            rows()
        }
    }
}

@Composable
private fun PickerRow(label: String, detail: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is the tap target; a selected row switches to the accent colour and semibold
    // weight.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            Modifier.weight(1f),
            color = if (selected) Accent else OnSurface,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
        // isNotBlank also hides a detail made only of spaces.
        if (detail.isNotBlank()) Text(detail, color = OnSurfaceVariant, fontSize = 13.sp)
    }
}

// Black frame, back icon top-left, the message and one action in the middle.
@Composable
private fun MessageScreen(
    backIcon: @Composable () -> Unit,
    onBack: () -> Unit,
    message: String,
    action: String,
    onAction: () -> Unit,
) {
    // statusBarsPadding keeps the back button clear of the status bar.
    Box(Modifier.fillMaxSize().background(Color.Black).statusBarsPadding()) {
        IconButton(onClick = onBack, modifier = Modifier.padding(8.dp), content = backIcon)
        // The message and its button are centred in the frame independently of the back button in
        // the corner.
        Column(
            Modifier.align(Alignment.Center).padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(message, color = Color.White, fontSize = 17.sp, textAlign = TextAlign.Center)
            Button(onClick = onAction, colors = ButtonDefaults.buttonColors(containerColor = Accent)) {
                Text(action, color = Color.White)
            }
        }
    }
}
