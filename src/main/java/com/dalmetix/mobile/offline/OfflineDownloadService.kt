package com.dalmetix.mobile.offline

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.dalmetix.mobile.DalmetixApplication
import com.dalmetix.mobile.data.offline.OfflineDownloadManager
import com.dalmetix.mobile.data.offline.OfflineStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground service that works through the offline download queue. It is started with an empty
 * intent by [OfflineDownloadManager]; one runner calls processNext until nothing is left, updating
 * the progress notification after each step, then the service stops itself.
 */
class OfflineDownloadService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Touched only on the main thread: onStartCommand and the runner's last step run there.
    private var runner: Job? = null
    private var startedAgain = false
    private var lastStartId = 0

    private val manager: OfflineDownloadManager
        get() = (application as DalmetixApplication).appContainer.offlineDownloads
    private val notifications: NotificationManager
        get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started with startForegroundService must call startForeground within seconds.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification(),
            // ServiceCompat passes the type only where the platform takes one.
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        lastStartId = startId
        if (runner != null) {
            // The running loop looks at the queue once more before it stops.
            startedAgain = true
            return START_NOT_STICKY
        }
        runner = scope.launch {
            do {
                while (manager.processNext()) {
                    notifications.notify(NOTIFICATION_ID, notification())
                }
                val again = withContext(Dispatchers.Main) {
                    if (startedAgain) {
                        startedAgain = false
                        true
                    } else {
                        finish()
                        false
                    }
                }
            } while (again)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun finish() {
        runner = null
        // Stops only if no start came in after the last one seen.
        stopSelf(lastStartId)
    }

    // Progress of the first unfinished row across profiles, or an indeterminate bar.
    private fun notification(): Notification {
        if (notifications.getNotificationChannel(CHANNEL_ID) == null) {
            notifications.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Offline downloads", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val item = manager.allItems.value.firstOrNull {
            it.status == OfflineStatus.Downloading || it.status == OfflineStatus.Preparing ||
                it.status == OfflineStatus.Queued
        }
        val percent = ((item?.progress ?: 0f) * 100).toInt()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Saving for offline")
            .setContentText(item?.label ?: "Preparing downloads")
            .setProgress(100, percent, item?.status != OfflineStatus.Downloading)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private companion object {
        const val CHANNEL_ID = "offline_downloads"
        const val NOTIFICATION_ID = 4101
    }
}
