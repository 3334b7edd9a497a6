// Stands in for AniList's GraphQL endpoint (graphql.anilist.co): answers the one query shape the
// app sends, Page(page, perPage) { pageInfo media(type, sort, isAdult, format, season, seasonYear) },
// with arguments written inline. Every media row carries all the fields the app reads.
package com.dalmetix.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads only arguments written inline in Page(...) and media(...), and ignores GraphQL variables,
 * which AniList resolves. Any query without Page gets a 400. An unknown sort value falls back to
 * ordering by id, whereas AniList rejects an invalid enum value.
 */
class AniListStub(private val data: StubData) : StubService {
    override fun handle(req: StubRequest): StubResponse {
        val query = runCatching { Json.parseToJsonElement(req.body).jsonObject["query"]!!.jsonPrimitive.content }.getOrDefault("")
        val pageArgs = args(Regex("""Page\s*\(([^)]*)\)""").find(query)?.groupValues?.get(1))
            ?: return StubResponse(400, obj("data" to null, "errors" to listOf(obj("message" to "Only Page queries are supported", "status" to 400))))
        val mediaArgs = args(Regex("""media\s*\(([^)]*)\)""").find(query)?.groupValues?.get(1)).orEmpty()
        val page = pageArgs["page"]?.toIntOrNull() ?: 1
        val perPage = pageArgs["perPage"]?.toIntOrNull() ?: 50
        val hits = data.anime.filter { a ->
            (mediaArgs["isAdult"] == null || a.isAdult == mediaArgs["isAdult"].toBoolean()) &&
                (mediaArgs["format"] == null || a.format == mediaArgs["format"]) &&
                (mediaArgs["season"] == null || a.season == mediaArgs["season"]) &&
                (mediaArgs["seasonYear"] == null || a.start?.year == mediaArgs["seasonYear"]?.toIntOrNull())
        }
        val sorts = mediaArgs["sort"].orEmpty().trim('[', ']').split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val sorted = hits.sortedWith(sorts.map(::comparator).fold(compareBy<StubData.Anime> { 0 }) { acc, c -> acc.then(c) }.thenBy { it.id })
        val rows = sorted.drop((page - 1) * perPage).take(perPage).map { a ->
            obj("id" to a.id, "title" to obj("romaji" to a.romaji, "english" to a.english), "seasonYear" to a.start?.year,
                "startDate" to obj("year" to a.start?.year), "format" to a.format)
        }
        val pageInfo = obj("hasNextPage" to (sorted.size > page * perPage))
        return StubResponse(200, obj("data" to obj("Page" to obj("pageInfo" to pageInfo, "media" to rows))))
    }

    /** `name: value` pairs of an argument list; a [list] value is kept whole. */
    private fun args(text: String?): Map<String, String>? = text?.let {
        Regex("""(\w+)\s*:\s*(\[[^\]]*]|"[^"]*"|[^,\s]+)""").findAll(it).associate { m -> m.groupValues[1] to m.groupValues[2].trim('"') }
    }

    private fun comparator(sort: String): Comparator<StubData.Anime> {
        val key: (StubData.Anime) -> Comparable<*>? = when (sort.removeSuffix("_DESC")) {
            "TRENDING" -> { a -> a.trending }
            "POPULARITY" -> { a -> a.popularity }
            "SCORE" -> { a -> a.score }
            "START_DATE" -> { a -> a.start }
            else -> { a -> a.id }
        }
        return if (sort.endsWith("_DESC")) compareByDescending(key) else compareBy(key)
    }
}
