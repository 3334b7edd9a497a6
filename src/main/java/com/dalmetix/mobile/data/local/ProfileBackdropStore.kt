/*
 * Keeps a disk cache of up to ten title backdrop images, with a JSON index and a StateFlow of
 * Title objects built from it. refresh takes the first ten remote titles and writes an index that
 * points at any files already on disk. It then downloads the missing images in parallel, rewrites
 * the index and deletes unreferenced files. Each index write republishes the flow, so collectors
 * see remote URLs first and local paths once downloads finish.
 */
package com.dalmetix.mobile.data.local

import android.content.Context
import com.dalmetix.mobile.data.model.Title
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class ProfileBackdropStore(context: Context) {
    @Serializable
    private data class CachedIndex(val items: List<CachedBackdrop> = emptyList())

    @Serializable
    data class CachedBackdrop(
        val id: Int,
        val media: String = "movie",
        val name: String,
        val backdropUrl: String? = null,
        val posterUrl: String? = null,
        val localPath: String? = null,
        val year: String = ""
    ) {
        /**
         * Prefers an existing local file over a remote URL, and uses posterUrl when backdropUrl is
         * blank. It returns null when neither is usable, for example a 50-byte file with blank
         * URLs.
         */
        fun toTitle(): Title? {
            // Files of 64 bytes or less are treated as broken downloads.
            val file = localPath?.let { File(it) }?.takeIf { it.exists() && it.length() > 64 }
            val remote = backdropUrl?.takeIf { it.isNotBlank() } ?: posterUrl?.takeIf { it.isNotBlank() }
            val image = file?.absolutePath ?: remote
            // With a usable file and a remote URL, the URL and the file path fill separate image
            // slots. With no remote URL, both slots get the file path.
            return if (image.isNullOrBlank()) null else Title(id, media, name, "", remote ?: image, image, 0.0, year)
        }
    }

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val root = File(context.filesDir, "profile_backdrops").apply { mkdirs() }
    private val indexFile = File(root, "index.json")
    /**
     * The initial value is read from disk synchronously, on whichever thread constructs the store.
     */
    private val _titles = MutableStateFlow(readAll().mapNotNull { it.toTitle() })
    val titlesFlow: StateFlow<List<Title>> = _titles.asStateFlow()

    fun titles(): List<Title> {
        // An empty list triggers a re-read, so an index with no valid entries is re-read on every
        // call.
        if (_titles.value.isEmpty()) {
            val loaded = readAll().mapNotNull { it.toTitle() }
            _titles.value = loaded
        }
        return _titles.value
    }

    fun readyTitles(): List<Title> = titles().filter { item ->
        val value = item.backdropUrl ?: item.posterUrl
        // Drops titles whose chosen image is a local path that no longer exists.
        value != null && (value.startsWith("http", ignoreCase = true) || File(value).exists())
    }

    fun refreshInBackground(remote: List<Title>) {
        // Failures are swallowed, and the job runs on the store's own scope, independent of the
        // caller's lifecycle.
        scope.launch { runCatching { refresh(remote) } }
    }

    companion object {
        private const val MAX_BACKDROPS = 10
    }

    suspend fun refresh(remote: List<Title>): List<Title> = withContext(Dispatchers.IO) {
        val targets = remote.take(MAX_BACKDROPS).map { title ->
            val existing = File(root, "${title.id}.jpg").takeIf { it.exists() && it.length() > 64 }
            CachedBackdrop(title.id, title.media, title.name, title.backdropUrl, title.posterUrl, existing?.absolutePath, title.year)
        }
        // This first write publishes the new list at once, before any download finishes.
        writeAll(targets)
        val downloaded = coroutineScope {
            targets.map { target ->
                async {
                    if (target.localPath != null) target else {
                        val source = target.backdropUrl?.takeIf { it.isNotBlank() } ?: target.posterUrl
                        // Null when both URLs are missing or the download fails. The entry is
                        // kept, so toTitle can still fall back to the URL.
                        val local = source?.let { download(target.id, it)?.absolutePath }
                        target.copy(localPath = local)
                    }
                }
            }.awaitAll()
        }
        writeAll(downloaded)
        // Runs after the final index write. It removes images of titles outside the current ten
        // and files from failed downloads, since neither is referenced.
        root.listFiles()?.forEach { file ->
            if (file.name != "index.json" && downloaded.none { it.localPath == file.absolutePath }) file.delete()
        }
        downloaded.mapNotNull { it.toTitle() }
    }

    private fun download(id: Int, url: String): File? {
        val output = File(root, "$id.jpg")
        if (output.exists() && output.length() > 64) return output
        return runCatching {
            http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body ?: return null
                output.outputStream().use { body.byteStream().copyTo(it) }
                // A body of 64 bytes or less stays on disk but yields null, so refresh's cleanup
                // deletes it.
                output.takeIf { it.length() > 64 }
            }
        }.getOrNull()
    }

    /**
     * A missing or unparsable index gives an empty list.
     */
    private fun readAll(): List<CachedBackdrop> = if (!indexFile.exists()) emptyList() else runCatching {
        json.decodeFromString<CachedIndex>(indexFile.readText()).items
    }.getOrDefault(emptyList())

    private fun writeAll(items: List<CachedBackdrop>) {
        // Replaces the whole index, then republishes only the entries that toTitle accepts.
        indexFile.writeText(json.encodeToString(CachedIndex(items)))
        _titles.value = items.mapNotNull { it.toTitle() }
    }
}
