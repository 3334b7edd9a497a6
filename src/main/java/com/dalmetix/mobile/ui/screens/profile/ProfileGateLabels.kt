/*
 * Holds fixed composable content for the profile screen's buttons and fields. Each entry is a
 * lambda that callers pass into a slot. Most take a RowScope receiver, so they run only inside a
 * row-based container, which places icon and text side by side. The lambdas are built once when
 * the object initializes, so every caller shares the same instances, and there is no state or call
 * order to keep.
 */
package com.dalmetix.mobile.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalmetix.mobile.ui.theme.Accent
import com.dalmetix.mobile.ui.theme.OnSurfaceVariant

internal object ProfileGateLabels {
  /**
   * White icon and medium-weight white text suit a filled, colored background; no spacer separates
   * the 18 dp icon from the text, so any gap comes from the container's arrangement.
   */
  public val manageProfiles: @Composable() (RowScope.() -> Unit) =
      @Composable() {
          // A null contentDescription keeps the icon out of accessibility output, so the text
          // alone names the action.
          Icon(
              imageVector = Icons.Filled.Edit,
              contentDescription = null,
              modifier = Modifier.size(18.dp),
              tint = Color.White
          )
          Text(
              text = "Manage profiles",
              color = Color.White,
              fontSize = 14.sp,
              fontWeight = FontWeight.Medium
          )
      }

  /**
   * This label has no RowScope receiver, so it fits a slot that is not a row, and it takes its
   * color and size from the surrounding text style.
   */
  public val name: @Composable() () -> Unit =
      @Composable() {
          Text(
              text = "Name"
          )
      }

  public val about: @Composable() (RowScope.() -> Unit) =
      @Composable() {
          Icon(
              imageVector = Icons.Filled.Info,
              contentDescription = null,
              modifier = Modifier.size(18.dp),
              tint = Color.White
          )
          Text(
              text = "About",
              color = Color.White,
              fontSize = 14.sp,
              fontWeight = FontWeight.Medium
          )
      }

  public val checkForUpdates: @Composable() (RowScope.() -> Unit) =
      @Composable() {
          Icon(
              imageVector = Icons.Filled.SystemUpdate,
              contentDescription = null,
              modifier = Modifier.size(18.dp),
              tint = Color.White
          )
          Text(
              text = "Check for updates",
              color = Color.White,
              fontSize = 14.sp,
              fontWeight = FontWeight.Medium
          )
      }

  /**
   * Bold accent text with no icon sets this label apart from the white ones above.
   */
  public val save: @Composable() (RowScope.() -> Unit) =
      @Composable() {
          Text(
              text = "Save",
              color = Accent,
              fontWeight = FontWeight.Bold
          )
      }

  public val shuffleAvatars: @Composable() (RowScope.() -> Unit) =
      @Composable() {
          Icon(
              imageVector = Icons.Filled.Refresh,
              contentDescription = null,
              modifier = Modifier.size(16.dp),
              tint = Accent
          )
          // Only this label puts a 6 dp gap between icon and text, and its icon is smaller, at 16
          // dp.
          Spacer(modifier = Modifier.width(6.dp))
          Text(
              text = "Shuffle avatars",
              color = Accent
          )
      }

  public val delete: @Composable() (RowScope.() -> Unit) =
      @Composable() {
          Text(
              text = "Delete",
              color = Accent
          )
      }

  public val cancel: @Composable() (RowScope.() -> Unit) =
      @Composable() {
          // The muted OnSurfaceVariant color, rather than Accent, makes Cancel read as secondary.
          Text(
              text = "Cancel",
              color = OnSurfaceVariant
          )
      }
}
