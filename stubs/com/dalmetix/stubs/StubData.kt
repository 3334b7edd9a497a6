// Stands in for the catalogues behind TMDB and AniList: reads stubs/stub-data.json and turns its
// relative dates into real ones at load time, so "airing", "upcoming" and "this month" hold on
// whatever day the tests run.
package com.dalmetix.stubs

import java.io.File
import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class StubData(file: File, val today: LocalDate = LocalDate.now()) {
    private val root = Json.parseToJsonElement(file.readText()).jsonObject
    val apiKey: String = root.str("api_key")!!
    val update: JsonObject = root.obj("update")
    val genres: Map<String, List<JsonObject>> = root.obj("genres").mapValues { it.value.jsonArray.map(JsonElement::jsonObject) }
    val companies: Map<Int, String> = root.obj("companies").entries.associate { it.key.toInt() to it.value.jsonPrimitive.content }
    val certificationOrder: Map<String, List<String>> = root.obj("certification_order").mapValues { (_, v) -> v.jsonArray.map { it.jsonPrimitive.content } }
    val people: Map<Int, JsonObject> = root.list("people").associateBy { it.int("id")!! }
    val titles: List<Title> = root.list("movies").map { Title("movie", it) } + root.list("tv").map { Title("tv", it) }
    val anime: List<Anime> = root.list("anilist").map(::Anime)
    val embeds: JsonObject = root.obj("embeds")
    val openSubtitles: JsonObject = root.obj("opensubtitles")

    fun title(media: String, id: Int?): Title? = titles.firstOrNull { it.media == media && it.id == id }

    /** A day offset from today, or "month+N" / "quarter+N" counted from the period's first day and capped at today. */
    fun dayOf(e: JsonElement?): LocalDate? {
        val p = e as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        p.longOrNull?.let { return today.plusDays(it) }
        val (period, days) = p.content.split('+').let { it[0] to it[1].toLong() }
        val first = when (period) {
            "month" -> today.withDayOfMonth(1)
            "quarter" -> LocalDate.of(today.year, (today.monthValue - 1) / 3 * 3 + 1, 1)
            else -> error("bad date ${p.content}")
        }
        return minOf(first.plusDays(days), today)
    }

    fun person(id: Int): JsonObject = people.getValue(id)

    /**
     * A person with no "profile_path" key gets the made-up path "/person-<id>.jpg", so only a
     * person given an explicit null profile_path has no image; TMDB itself answers null for a
     * person without a profile image.
     */
    fun profilePath(person: JsonObject): String? = person.path("profile_path", "/person-${person.int("id")}.jpg")

    inner class Title(val media: String, val src: JsonObject) {
        val id = src.int("id")!!
        val name = src.str(if (media == "movie") "title" else "name")!!
        val originalName = src.str(if (media == "movie") "original_title" else "original_name") ?: name
        val imdbId = src.str("imdb_id")
        val genreIds = src.ints("genre_ids")
        val companies = src.ints("companies")
        val originCountry = src.strs("origin_country")
        val language = src.str("original_language")
        val regions = src["regions"]?.let { src.strs("regions") }
        val adult = src.bool("adult")
        val popularity = src.num("popularity")
        val voteAverage = src.num("vote_average")
        val voteCount = src.int("vote_count") ?: 0
        val certification = src["certification"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content }.orEmpty()
        // As with profiles, a title with no "poster_path" or "backdrop_path" key gets the invented
        // path "/<media>-<id>-poster.jpg" or "-backdrop.jpg", and only an explicit null leaves it
        // without one; TMDB gives null for a title that has no such image.
        val poster = src.path("poster_path", "/$media-$id-poster.jpg")
        val backdrop = src.path("backdrop_path", "/$media-$id-backdrop.jpg")
        val seasons = src.list("seasons").let { list ->
            var number = 0
            list.map { Season(this, if (it.bool("specials")) 0 else ++number, it) }
        }
        val episodes = seasons.filter { it.number > 0 }.flatMap { it.episodes }
        /** Release date for films; first air date for shows. */
        val date: LocalDate? = if (media == "movie") dayOf(src["release"]) else episodes.minOfOrNull { it.air }
        val lastAired = episodes.filter { it.air <= today }.maxByOrNull { it.air }
        val nextToAir = episodes.filter { it.air > today }.minByOrNull { it.air }

        /** True when a film opens, or an episode airs, between the two days. */
        fun airsWithin(from: LocalDate, to: LocalDate) =
            (if (media == "movie") listOfNotNull(date) else episodes.map { it.air }).any { it in from..to }

        fun cast() = src.list("cast", JsonElement::jsonArray).mapIndexed { i, r -> Credit(r[0].jsonPrimitive.content.toInt(), r[1].jsonPrimitive.content, i) }
        fun crew() = src.list("crew", JsonElement::jsonArray).mapIndexed { i, r -> Credit(r[0].jsonPrimitive.content.toInt(), r[1].jsonPrimitive.content, i) }
    }

    /** A cast row's character or a crew row's job. */
    class Credit(val person: Int, val role: String, val order: Int)

    inner class Season(val show: Title, val number: Int, src: JsonObject) {
        val start = dayOf(src["start"])!!
        val episodes = List(src.int("episodes")!!) { i ->
            Episode(show, number, i + 1, src.strs("names").getOrNull(i), start.plusDays(i.toLong() * (src.int("every") ?: 7)))
        }
    }

    class Episode(val show: Title, val season: Int, val number: Int, val name: String?, val air: LocalDate)

    inner class Anime(src: JsonObject) {
        val id = src.int("id")!!
        val romaji = src.str("romaji")
        val english = src.str("english")
        val format = src.str("format")!!
        val isAdult = src.bool("is_adult")
        val trending = src.num("trending")
        val popularity = src.num("popularity")
        val score = src.num("score")
        val start = src.int("tmdb")?.let { title(if (format == "MOVIE") "movie" else "tv", it)!!.date } ?: dayOf(src["start"])
        /** The calendar quarter of the start date, as AniList files most shows. */
        val season = start?.let { listOf("WINTER", "SPRING", "SUMMER", "FALL")[(it.monthValue - 1) / 3] }
    }
}

internal fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
internal fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
internal fun JsonObject.num(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull ?: 0.0
internal fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false
internal fun JsonObject.obj(k: String) = this[k]!!.jsonObject
internal fun JsonObject.ints(k: String) = (this[k] as? JsonArray).orEmpty().map { it.jsonPrimitive.intOrNull!! }
internal fun JsonObject.strs(k: String) = (this[k] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }
internal fun <T> JsonObject.list(k: String, map: (JsonElement) -> T): List<T> = (this[k] as? JsonArray).orEmpty().map(map)
internal fun JsonObject.list(k: String) = list(k, JsonElement::jsonObject)

/** An image path: the given one, null when given as null, else the default. */
internal fun JsonObject.path(k: String, default: String) = if (k in this) str(k) else default

/** Plain Kotlin values (maps, lists, strings, numbers, dates) as JSON. */
internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is LocalDate -> JsonPrimitive(v.toString())
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(v.map(::json))
    else -> error("not JSON: $v")
}

internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to json(it.second) })
