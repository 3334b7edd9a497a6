/*
 * Keeps a persisted queue of offline saves and moves each row from Queued through Preparing and
 * Downloading to Ready or Failed, or deletes it. enqueue writes a Queued row and starts the
 * foreground download service; processNext takes one pending row, finds a stream by trying servers
 * in turn, packs it into a per-row directory and records progress and the final state. remove and
 * cancel put the key into a shared cancelled set, which running work checks between steps so that
 * it drops the row. items shows the store's rows for the active profile only.
 */
package com.dalmetix.mobile.data.offline

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.data.remote.StreamServers
import com.dalmetix.mobile.offline.OfflineDownloadService
import com.dalmetix.mobile.player.ResolvedStream
import com.dalmetix.mobile.player.StreamHarvester
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

/**
 * Queue source of truth for offline saves. The item list is scoped to the
 * active profile while shared [store] keeps rows for every profile.
 */
class OfflineDownloadManager(
    private val context: Context,
    private val preferences: PreferencesRepository,
) {

    private val store = OfflineDownloadStore(context)
    private val packager = HlsOfflinePackager()
    private val harvester = StreamHarvester(context)
    /**
     * Concurrent set because remove and cancel can add keys while processNext reads them from
     * another coroutine.
     */
    private val cancelled = ConcurrentHashMap.newKeySet<String>()
    /**
     * SupervisorJob keeps one failed collector in init from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _items = MutableStateFlow<List<OfflineItem>>(emptyList())
    /**
     * Unlike items, this shows rows for every profile.
     */
    val allItems: StateFlow<List<OfflineItem>> = store.items
    val items: StateFlow<List<OfflineItem>> = _items.asStateFlow()

    init {
        // Rows saved without a profile are handed to each active profile as it appears.
        scope.launch {
            preferences.activeProfileFlow.collect { profile ->
                val pid = profile?.id ?: ""
                // A missing profile maps to an empty id, so no rows are reassigned until a real
                // profile appears.
                if (pid.isNotBlank()) store.assignBlankProfiles(pid)
            }
        }
        scope.launch {
            combine(store.items, preferences.activeProfileFlow) { all, profile ->
                val pid = profile?.id ?: ""
                // With no active profile the id is an empty string, so only rows still without a
                // profile are listed.
                all.filter { it.profileId == pid }
            }.collect { _items.value = it }
        }
    }

    /**
     * An empty result means no profile, which makes enqueue do nothing.
     */
    private fun profileId(): String = preferences.activeProfileCached()?.id ?: ""

    fun item(media: String, titleId: Int, season: Int = 1, episode: Int = 1): OfflineItem? =
        store.itemFor(profileId(), media, titleId, season, episode)

    /**
     * Null when no row exists for the episode or the store has no ready file for its key.
     */
    fun readyFile(media: String, titleId: Int, season: Int = 1, episode: Int = 1): File? {
        val row = item(media, titleId, season, episode) ?: return null
        return store.readyFile(row.key)
    }

    /** Prefers the existing file at [path], else the ready file for the episode. */
    fun rawFile(path: String?, media: String, titleId: Int, season: Int = 1, episode: Int = 1): File? =
        store.existingFile(path) ?: readyFile(media, titleId, season, episode)

    fun enqueue(
        media: String,
        titleId: Int,
        season: Int,
        episode: Int,
        name: String,
        posterUrl: String?,
        year: String,
        imdbId: String,
        serverId: String,
    ) {
        val pid = profileId()
        if (pid.isBlank()) return
        val key = offlineKey(media, titleId, season, episode, pid)
        // Clears any old cancel mark, or processNext would drop the new row on sight.
        cancelled.remove(key)
        // Falls back to the profile and episode lookup so a row stored under another key is
        // reused, not duplicated.
        val existing = store.item(key) ?: store.itemFor(pid, media, titleId, season, episode)
        // Rows that are done or in progress are left alone; Failed rows, or none at all, are
        // queued again.
        if (existing?.status == OfflineStatus.Ready ||
            existing?.status == OfflineStatus.Downloading ||
            existing?.status == OfflineStatus.Preparing ||
            existing?.status == OfflineStatus.Queued
        ) {
            kickService()
            return
        }
        store.upsert(
            OfflineItem(
                key = existing?.key ?: key,
                profileId = pid,
                media = media,
                titleId = titleId,
                season = season,
                episode = episode,
                name = name,
                posterUrl = posterUrl,
                year = year,
                imdbId = imdbId,
                serverId = serverId,
                status = OfflineStatus.Queued,
            ),
        )
        kickService()
    }

    fun remove(key: String) {
        // remove and cancel behave the same: a running processNext sees the mark at its next check
        // and drops the row.
        cancelled += key
        store.remove(key)
    }

    fun cancel(key: String) {
        cancelled += key
        store.remove(key)
    }

    /** Processes one pending item; returns false when there is nothing to do. */
    suspend fun processNext(): Boolean {
        // Queued or Preparing rows go first, in list order; a Downloading row is only taken after
        // them, for example one left by a stopped service.
        val active = store.items.value.firstOrNull {
            it.status == OfflineStatus.Queued || it.status == OfflineStatus.Preparing
        } ?: store.items.value.firstOrNull { it.status == OfflineStatus.Downloading } ?: return false
        // Returns true so the caller keeps looping after dropping a row cancelled before it
        // started.
        if (cancelled.remove(active.key)) {
            store.remove(active.key)
            return true
        }
        // Resets progress and any earlier error before the retry.
        val prepared = active.copy(status = OfflineStatus.Preparing, progress = 0f, error = null)
        store.upsert(prepared)
        try {
            val stream = harvest(prepared)
            // The CANCELLED message is caught below and makes the row be removed rather than
            // failed.
            if (cancelled.contains(prepared.key)) throw IllegalStateException(CANCELLED)
            if (stream == null) {
                throw IllegalStateException("Couldn't find a stream to save. Try again.")
            }
            // Shows some progress before the packager's first callback.
            store.upsert(prepared.copy(status = OfflineStatus.Downloading, progress = 0.02f))
            val dir = store.dirFor(prepared.key)
            val doneFile = packager.pack(stream, dir) { progress, bytes ->
                if (cancelled.contains(prepared.key)) throw IllegalStateException(CANCELLED)
                store.upsert(
                    prepared.copy(
                        status = OfflineStatus.Downloading,
                        progress = progress.coerceIn(0f, 1f),
                        bytes = bytes,
                    ),
                )
            }
            if (cancelled.contains(prepared.key)) throw IllegalStateException(CANCELLED)
            store.upsert(
                prepared.copy(
                    status = OfflineStatus.Ready,
                    progress = 1f,
                    localPath = doneFile.absolutePath,
                    bytes = doneFile.parentFile?.walkTopDown()?.filter { it.isFile }?.sumOf { it.length() } ?: doneFile.length(),
                    error = null,
                ),
            )
        } catch (e: CancellationException) {
            // The run itself was cancelled (the service stopped): the row stays to be restarted.
            throw e
        } catch (e: Exception) {
            // True either by message or by a mark set during the run; clearing the mark lets the
            // episode be enqueued again later.
            val wasCancel = e.message == CANCELLED || cancelled.contains(prepared.key)
            cancelled -= prepared.key
            if (wasCancel) {
                store.remove(prepared.key)
            } else {
                store.upsert(
                    prepared.copy(
                        status = OfflineStatus.Failed,
                        error = e.message?.take(140) ?: "Download failed",
                    ),
                )
            }
        }
        // True even after a failure; the Failed row is not picked again, so the loop moves on.
        return true
    }

    private suspend fun harvest(item: OfflineItem): ResolvedStream? {
        // The preferred server comes first, then the auto chain with that server's id left out.
        val servers = StreamServers.preferred(item.serverId, item.imdbId).let { ranked ->
            listOf(ranked) + StreamServers.autoChain(item.imdbId).filter { it.id != ranked.id }
        }
        for (server in servers) {
            // A cancelled run stops here rather than trying every server.
            currentCoroutineContext().ensureActive()
            if (cancelled.contains(item.key)) return null
            val url = StreamServers.withDubLang(
                server.id,
                server.url(item.media, item.titleId, item.imdbId, item.season, item.episode),
                "en",
            )
            // A thrown or null result moves on to the next server; the first stream found is
            // returned.
            return runCatching { harvester.harvest(url) }.getOrNull() ?: continue
        }
        return null
    }

    private fun kickService() {
        // Called on every enqueue, even when the row is already active, so the service is sure to
        // be running.
        ContextCompat.startForegroundService(
            context,
            Intent(context, OfflineDownloadService::class.java),
        )
    }

    companion object {
        /**
         * Sentinel message that tells a user cancel apart from a real failure.
         */
        private const val CANCELLED = "Cancelled"
    }
}
