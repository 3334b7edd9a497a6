// Stands in for OpenSubtitles' REST API v1 (api.opensubtitles.com/api/v1): GET api/v1/subtitles
// searches stub-data.json's subtitle files by query, tmdb_id, imdb_id, type, season, episode and
// languages; POST api/v1/download answers a link to a file; GET file/<id>.srt serves the file's
// text, gzipped for files marked gzip. The API calls need the Api-Key header the data names.
package com.dalmetix.stubs

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class OpenSubtitlesStub(private val data: StubData, private val baseUrl: () -> String) : StubService {
    private val apiKey = data.openSubtitles.str("api_key")
    private val files = data.openSubtitles.list("files").map(::SubtitleFile)

    private inner class SubtitleFile(src: JsonObject) {
        val id = src.int("file_id")!!
        val season = src.int("season")
        val episode = src.int("episode")
        val title = data.title(if (season == null) "movie" else "tv", src.int("tmdb"))!!
        val language = src.str("language")!!
        val release = src.str("release")!!
        val downloads = src.int("downloads") ?: 0
        val gzip = src.bool("gzip")
        val fileName = "$release.$language.srt"

        /** SubRip cues: the title, the episode (for a show) and the release. */
        fun text(): String {
            val episodeName = title.episodes.firstOrNull { it.season == season && it.number == episode }?.name
            val lines = listOfNotNull(
                title.name,
                season?.let { "Season $it, episode $episode" + episodeName?.let { name -> ": $name" }.orEmpty() },
                "[$language] $release",
            )
            return lines.mapIndexed { i, line -> "${i + 1}\n${srtTime(i * 4 + 1)} --> ${srtTime(i * 4 + 4)}\n$line\n" }.joinToString("\n")
        }
    }

    override fun handle(req: StubRequest): StubResponse {
        val path = req.path.trim('/')
        if (path.startsWith("file/")) return file(path.removePrefix("file/"))
        if (req.headers["api-key"] != apiKey) return StubResponse(403, obj("message" to "You cannot consume this service", "status" to 403))
        return when {
            req.method == "GET" && path == "api/v1/subtitles" -> StubResponse(200, search(req.query))
            req.method == "POST" && path == "api/v1/download" -> download(req.body)
            else -> StubResponse(404, obj("message" to "Not found", "status" to 404))
        }
    }

    /** Every given filter must hold; the query's words must all appear in the title or release. */
    private fun search(q: Map<String, String>): JsonObject {
        val languages = q["languages"]?.split(',')?.filter { it.isNotBlank() }
        val words = q["query"].orEmpty().lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
        fun matches(key: String, value: Int?) = q[key]?.let { it.toIntOrNull() == value } != false
        val found = files.filter { f ->
            (languages == null || f.language in languages) &&
                matches("tmdb_id", f.title.id) && matches("parent_tmdb_id", f.title.id) &&
                matches("imdb_id", f.title.imdbId?.removePrefix("tt")?.toIntOrNull()) &&
                matches("season_number", f.season) && matches("episode_number", f.episode) &&
                when (q["type"]) {
                    "movie" -> f.season == null
                    "episode" -> f.season != null
                    else -> true
                } &&
                words.all { "${f.title.name} ${f.release}".lowercase().contains(it) }
        }
        val ordered = if (q["order_by"] != "download_count") found
        else found.sortedBy { it.downloads }.let { if (q["order_direction"] == "asc") it else it.reversed() }
        // Every match comes back as a single page, whereas OpenSubtitles splits results into pages
        // and gives each item many more attributes.
        return obj(
            "total_pages" to 1, "total_count" to ordered.size, "page" to 1,
            "data" to ordered.map { f ->
                obj("id" to "${f.id}", "type" to "subtitle", "attributes" to obj(
                    "language" to f.language, "download_count" to f.downloads, "release" to f.release,
                    "files" to listOf(obj("file_id" to f.id, "file_name" to f.fileName)),
                ))
            },
        )
    }

    private fun download(body: String): StubResponse {
        val id = runCatching { Json.parseToJsonElement(body).jsonObject.int("file_id") }.getOrNull()
        val file = files.firstOrNull { it.id == id } ?: return StubResponse(400, obj("message" to "Invalid file_id", "status" to 400))
        // The answer holds only link and file_name, whereas OpenSubtitles' download answer also
        // reports the remaining download quota and when it resets.
        return StubResponse(200, obj("link" to "${baseUrl()}file/${file.id}.srt", "file_name" to file.fileName))
    }

    private fun file(name: String): StubResponse {
        val file = files.firstOrNull { "${it.id}.srt" == name } ?: return StubResponse(404, "text/plain", "Not found".encodeToByteArray())
        val text = file.text().encodeToByteArray()
        if (!file.gzip) return StubResponse(200, "application/x-subrip;charset=utf-8", text)
        val gzipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(text) } }.toByteArray()
        return StubResponse(200, "application/gzip", gzipped)
    }

    private fun srtTime(s: Int) = "%02d:%02d:%02d,000".format(s / 3600, s / 60 % 60, s % 60)
}
