/*
 * Keeps a JSON index of offline download records under the app's files directory and exposes it as
 * a StateFlow of items. The index is read once at construction, and upsert, remove and
 * assignBlankProfiles each hold the instance lock while they build a whole new list and hand it to
 * writeAll, which sets the flow and rewrites the file. Lookups scan the flow's current list, and
 * the file helpers choose a playable file and repair playlists before returning it.
 */
package com.dalmetix.mobile.data.offline

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class OfflineDownloadStore(context: Context) {
    private val root = File(context.filesDir, "offline").apply { mkdirs() }
    private val indexFile = File(root, "index.json")
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * readAll runs during construction, so root and indexFile must be declared above this line.
     */
    private val _items = MutableStateFlow(readAll())
    val items: StateFlow<List<OfflineItem>> = _items.asStateFlow()

    /**
     * Each character outside letters, digits, dot, underscore and hyphen becomes an underscore, so
     * "tv/12:3" maps to folder "tv_12_3"; the folder is created on every call.
     */
    fun dirFor(key: String): File =
        File(root, key.replace(Regex("[^a-zA-Z0-9._-]"), "_")).apply { mkdirs() }

    /**
     * Any item with the same key is dropped and the new one appended, so a replaced item moves to
     * the end of the list.
     */
    @Synchronized fun upsert(item: OfflineItem) = writeAll(_items.value.filter { it.key != item.key } + item)
    @Synchronized fun remove(key: String) {
        dirFor(key).deleteRecursively()
        writeAll(_items.value.filter { it.key != key })
    }

    fun item(key: String): OfflineItem? = _items.value.firstOrNull { it.key == key }

    fun itemFor(profileId: String, media: String, titleId: Int, season: Int, episode: Int): OfflineItem? =
        _items.value.firstOrNull {
            it.media == media && it.titleId == titleId && it.season == season && it.episode == episode &&
                it.profileId == profileId
        }

    @Synchronized
    fun assignBlankProfiles(profileId: String) {
        if (profileId.isBlank()) return
        val next = _items.value.map { item ->
            if (item.profileId.isBlank()) item.copy(profileId = profileId) else item
        }
        // The file is rewritten only when at least one item actually gained a profile.
        if (next != _items.value) writeAll(next)
    }

    fun existingFile(path: String?): File? {
        val candidate = path?.let(::File)?.takeIf(File::exists) ?: return null
        val sidecar = candidate.parentFile?.let { File(it, "index.m3u8") }?.takeIf(File::exists)
        // A path to video.ts is swapped for the index.m3u8 beside it when that playlist exists.
        val playable = if (candidate.name.equals("video.ts", ignoreCase = true) && sidecar != null) sidecar else candidate
        OfflinePlayable.repairPlaylist(playable)
        return playable
    }

    fun readyFile(key: String): File? {
        val item = item(key)
        // An unknown key still falls through to scan its folder; only a known item that is not
        // Ready returns null.
        if (item != null && item.status != OfflineStatus.Ready) return null
        val dir = dirFor(key)
        val local = item?.localPath?.let(::File)?.takeIf(File::exists)
        // Prefer the playlist, then a real mp4, then the stored path unless it is a raw transport stream.
        return (File(dir, "index.m3u8").takeIf(File::exists)
            ?: File(dir, "video.mp4").takeIf { it.exists() && it.length() > 64L && !OfflinePlayable.looksLikePlaylist(it) }
            ?: local?.takeUnless { it.name.equals("video.ts", ignoreCase = true) })?.also(OfflinePlayable::repairPlaylist)
    }

    private fun readAll(): List<OfflineItem> {
        if (!indexFile.exists()) return emptyList()
        // A malformed or unreadable index gives an empty list, and the next write replaces that
        // file.
        return runCatching {
            json.decodeFromString<OfflineIndex>(indexFile.readText()).items
        }.getOrDefault(emptyList())
    }

    private fun writeAll(items: List<OfflineItem>) {
        _items.value = items
        indexFile.writeText(json.encodeToString(OfflineIndex(items)))
    }

    @Serializable
    private data class OfflineIndex(val items: List<OfflineItem> = emptyList())
}
