/*
 * Provides fixed text for the delete-download dialog's title, confirm label and cancel label.
 */
package com.dalmetix.mobile.ui.screens.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, non-capturing content lambdas of the delete-download dialog.
internal object DeleteDownloadDialogLabels {

    /**
     * The RowScope receiver matches the content-slot type of Material 3 buttons.
     */
    val delete: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    val cancel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val title: @Composable () -> Unit = {
        Text("Delete download?")
    }
}
