package com.dalmetix.mobile.ui.screens.details

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dalmetix.mobile.data.offline.OfflineItem

private const val NOTIFY_REQUEST_CODE = 4201

/**
 * The download of the shown title, or null. A tv item must also match [season] and [episode]; a
 * movie has one download whatever they are.
 */
fun detailsScreenDownloadState(uiState: DetailsUiState, downloads: List<OfflineItem>, season: Int, episode: Int): OfflineItem? {
    val title = uiState.details?.title ?: return null
    return downloads.firstOrNull {
        it.media == title.media && it.titleId == title.id &&
            (title.media != "tv" || (it.season == season && it.episode == episode))
    }
}

/**
 * Asks for POST_NOTIFICATIONS (API 33+) so the download service's notification can show. Does
 * nothing when granted, on older APIs, or when [context] is not an Activity.
 */
fun detailsScreenRequestNotify(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
    val activity = context as? Activity ?: return
    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFY_REQUEST_CODE)
}
