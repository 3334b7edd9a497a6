// Stands in for TMDB's v3 API (api.themoviedb.org/3): the endpoints the app calls, answered in
// TMDB's snake_case shapes from StubData, with the api_key checked on every request.
package com.dalmetix.stubs

import java.time.LocalDate
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject

class TmdbStub(private val data: StubData, private val imagesUrl: () -> String) : StubService {
    private val today get() = data.today

    override fun handle(req: StubRequest): StubResponse {
        // Only the api_key query parameter is read here, whereas TMDB's v3 API also accepts a
        // bearer token in the Authorization header.
        if (req.query["api_key"] != data.apiKey) {
            return StubResponse(401, obj("status_code" to 7, "status_message" to "Invalid API key: You must be granted a valid key.", "success" to false))
        }
        // The language query parameter is never read, so names and overviews come back as the data
        // holds them, where TMDB localises them.
        val q = req.query
        val p = req.path.trim('/').split('/')
        val media = p[0].takeIf { it == "movie" || it == "tv" }
        val title = data.title(media.orEmpty(), p.getOrNull(1)?.toIntOrNull())
        val body: JsonObject? = when {
            // These are fixed, shorter size lists than TMDB's configuration gives, and the
            // change_keys list TMDB also returns is absent.
            p == listOf("configuration") -> obj("images" to obj("base_url" to imagesUrl(), "secure_base_url" to imagesUrl(),
                "logo_sizes" to listOf("w92", "w185", "w300", "w500", "original"), "poster_sizes" to listOf("w185", "w342", "w500", "original"),
                "backdrop_sizes" to listOf("w780", "w1280", "original"), "profile_sizes" to listOf("w185", "original"), "still_sizes" to listOf("w300", "original")))
            p.size == 3 && p[0] == "trending" -> trending(p[1], p[2] == "day", q)
            p.size == 3 && p[0] == "genre" && p[2] == "list" -> data.genres[p[1]]?.let { obj("genres" to it) }
            p.size == 2 && p[0] == "discover" && p[1] in data.genres -> page(discover(p[1], q).map { row(it) }, q)
            p == listOf("search", "multi") -> search(q)
            p.size == 3 && p[0] == "person" && p[2] == "combined_credits" ->
                p[1].toIntOrNull()?.takeIf { it in data.people }?.let { JsonObject(combinedCredits(it) + ("id" to json(it))) }
            // Any of the five list names is served for either media, while TMDB has now_playing
            // and upcoming only for films and on_the_air only for shows. So tv/now_playing answers
            // here but not there, and tv/airing_today, which TMDB has, gives 404 here.
            media != null && p.size == 2 && p[1] in LISTS -> list(media, p[1], q)
            title == null -> null
            p.size == 2 -> details(title, q)
            p.size == 3 -> part(title, p[2], q)?.let { JsonObject(it + ("id" to json(title.id))) }
            p.size == 4 && p[2] == "season" -> title.seasons.firstOrNull { it.number == p[3].toIntOrNull() }?.let(::season)
            else -> null
        }
        return if (body == null) {
            StubResponse(404, obj("status_code" to 34, "status_message" to "The resource you requested could not be found.", "success" to false))
        } else {
            StubResponse(200, body)
        }
    }

    // ── Lists ──

    /** 20 rows a page, with TMDB's totals. */
    private fun page(rows: List<JsonObject>, q: Map<String, String>): JsonObject {
        val page = q["page"]?.toIntOrNull() ?: 1
        // A page past the last one gives empty results here, and pages above 500 are served,
        // whereas TMDB rejects pages beyond 500 with an error.
        return obj("page" to page, "results" to rows.drop((page - 1) * 20).take(20),
            "total_pages" to maxOf(1, (rows.size + 19) / 20), "total_results" to rows.size)
    }

    private fun visible(t: StubData.Title, q: Map<String, String>) =
        (!t.adult || q["include_adult"] == "true") && (q["region"] == null || t.regions?.contains(q["region"]) != false)

    private fun byPopularity(list: List<StubData.Title>) = list.sortedWith(compareByDescending<StubData.Title> { it.popularity }.thenBy { it.id })

    private fun list(media: String, name: String, q: Map<String, String>): JsonObject {
        val pool = data.titles.filter { it.media == media && visible(it, q) }
        val picked = when (name) {
            "popular" -> byPopularity(pool)
            "top_rated" -> pool.filter { it.voteCount >= 200 }.sortedByDescending { it.voteAverage }
            "now_playing" -> byPopularity(pool.filter { it.airsWithin(today.minusDays(45), today) })
            "upcoming" -> byPopularity(pool.filter { it.airsWithin(today.plusDays(1), today.plusDays(60)) })
            else -> byPopularity(pool.filter { it.airsWithin(today, today.plusDays(7)) }) // on_the_air
        }
        val dates = when (name) {
            "now_playing" -> obj("minimum" to today.minusDays(45), "maximum" to today)
            "upcoming" -> obj("minimum" to today.plusDays(1), "maximum" to today.plusDays(60))
            else -> null
        }
        return JsonObject(page(picked.map { row(it) }, q) + listOfNotNull(dates?.let { "dates" to it }))
    }

    /** "week" ranks every title; "day" only those released or aired within the last 60 days. */
    private fun trending(media: String, day: Boolean, q: Map<String, String>): JsonObject {
        val titles = data.titles.filter { (media == "all" || media == it.media) && visible(it, q.minus("include_adult")) }
            .filter { !day || it.airsWithin(today.minusDays(60), today) }
            .map { it.popularity to row(it, true) }
        val people = if (media == "all" || media == "person") data.people.keys.map { data.person(it).num("popularity") to personRow(it) } else emptyList()
        return page((titles + people).sortedByDescending { it.first }.map { it.second }, q)
    }

    private fun discover(media: String, q: Map<String, String>): List<StubData.Title> {
        val dateKeys = if (media == "movie") listOf("primary_release_date", "release_date") else listOf("first_air_date")
        val hits = data.titles.filter { t ->
            t.media == media && visible(t, if (media == "movie") q else q.minus("region")) &&
                matches(q["with_genres"], t.genreIds) &&
                q["without_genres"]?.split(',', '|')?.none { it.toIntOrNull() in t.genreIds } != false &&
                matches(q["with_companies"], t.companies) &&
                matches(q["with_origin_country"], t.originCountry) &&
                matches(q["with_original_language"], listOfNotNull(t.language)) &&
                dateKeys.all { k -> within(t.date, q["$k.gte"], q["$k.lte"]) } &&
                t.voteCount >= (q["vote_count.gte"]?.toIntOrNull() ?: 0) &&
                (media != "movie" || certified(t, q))
        }
        return sorted(hits, q["sort_by"] ?: "popularity.desc")
    }

    /** `a|b` matches either value, `a,b` needs both. */
    private fun matches(spec: String?, values: List<Any>): Boolean {
        if (spec.isNullOrBlank()) return true
        val have = values.map { it.toString() }
        return if ('|' in spec) spec.split('|').any { it in have } else spec.split(',').all { it in have }
    }

    private fun within(d: LocalDate?, gte: String?, lte: String?) =
        (gte == null || d != null && d >= LocalDate.parse(gte)) && (lte == null || d != null && d <= LocalDate.parse(lte))

    /** certification_country with certification (exact) or certification.lte (by the country's order). */
    private fun certified(t: StubData.Title, q: Map<String, String>): Boolean {
        val country = q["certification_country"] ?: return true
        val exact = q["certification"]
        val max = q["certification.lte"]
        if (exact == null && max == null) return true
        val cert = t.certification[country] ?: return false
        val order = data.certificationOrder[country].orEmpty()
        return (exact == null || cert == exact) && (max == null || order.indexOf(cert) in 0..order.indexOf(max))
    }

    private fun sorted(list: List<StubData.Title>, sortBy: String): List<StubData.Title> {
        val field = sortBy.substringBefore('.')
        val key: (StubData.Title) -> Comparable<*>? = when (field) {
            "vote_average" -> { t -> t.voteAverage }
            "vote_count" -> { t -> t.voteCount }
            "primary_release_date", "release_date", "first_air_date" -> { t -> t.date }
            "title", "name", "original_title", "original_name" -> { t -> t.name }
            else -> { t -> t.popularity }
        }
        val order = if (sortBy.endsWith(".asc")) compareBy(key) else compareByDescending(key)
        return list.sortedWith(compareBy<StubData.Title> { key(it) == null }.then(order).thenBy { it.id })
    }

    private fun search(q: Map<String, String>): JsonObject {
        val text = q["query"].orEmpty().trim().lowercase()
        val found = if (text.isEmpty()) emptyList() else {
            val titles = data.titles.filter { visible(it, q) && (text in it.name.lowercase() || text in it.originalName.lowercase()) }
                .map { Triple(it.name, it.popularity, row(it, true)) }
            val people = data.people.values.filter { text in it.str("name")!!.lowercase() }
                .map { Triple(it.str("name")!!, it.num("popularity"), personRow(it.int("id")!!)) }
            titles + people
        }
        // Exact names first, then by popularity.
        return page(found.sortedWith(compareBy<Triple<String, Double, JsonObject>> { !it.first.equals(text, true) }.thenByDescending { it.second }).map { it.third }, q)
    }

    // ── Rows ──

    /** A title as list endpoints show it; trending, search and credits add media_type. */
    private fun row(t: StubData.Title, withMediaType: Boolean = false): JsonObject {
        val common = listOf("adult" to t.adult, "backdrop_path" to t.backdrop, "genre_ids" to t.genreIds, "id" to t.id,
            "original_language" to t.language, "overview" to t.src.str("overview"), "popularity" to t.popularity,
            "poster_path" to t.poster, "vote_average" to t.voteAverage, "vote_count" to t.voteCount)
        val named = if (t.media == "movie") {
            listOf("title" to t.name, "original_title" to t.originalName, "release_date" to (t.date?.toString() ?: ""), "video" to false)
        } else {
            listOf("name" to t.name, "original_name" to t.originalName, "first_air_date" to (t.date?.toString() ?: ""), "origin_country" to t.originCountry)
        }
        return obj(*(common + named + listOfNotNull(("media_type" to t.media).takeIf { withMediaType })).toTypedArray())
    }

    private fun personFields(id: Int): List<Pair<String, Any?>> {
        val p = data.person(id)
        return listOf("adult" to false, "gender" to p.int("gender"), "id" to id, "known_for_department" to p.str("known_for_department"),
            "name" to p.str("name"), "original_name" to p.str("name"), "popularity" to p.num("popularity"), "profile_path" to data.profilePath(p))
    }

    private fun personRow(id: Int): JsonObject {
        val knownFor = byPopularity(data.titles.filter { t -> (t.cast() + t.crew()).any { it.person == id } }).take(3).map { row(it, true) }
        return obj(*(personFields(id) + ("media_type" to "person") + ("known_for" to knownFor)).toTypedArray())
    }

    /** Every cast and crew row naming the person, across films and shows. */
    private fun combinedCredits(id: Int): JsonObject {
        val cast = data.titles.flatMap { t -> t.cast().filter { it.person == id }.map { c ->
            JsonObject(row(t, true) + obj("character" to c.role, "credit_id" to creditId(t, c, "c"),
                if (t.media == "movie") "order" to c.order else "episode_count" to t.episodes.size))
        } }
        val crew = data.titles.flatMap { t -> t.crew().filter { it.person == id }.map { c ->
            JsonObject(row(t, true) + obj("department" to department(c.role), "job" to c.role, "credit_id" to creditId(t, c, "j")))
        } }
        return obj("cast" to cast, "crew" to crew)
    }

    /**
     * The id is built from media, ids, kind and order. For example, movie 255, person 16 and cast
     * order 2 give "mff10c2". TMDB's credit ids are opaque hex strings instead.
     */
    private fun creditId(t: StubData.Title, c: StubData.Credit, kind: String) = "%s%x%x%s%d".format(t.media.take(1), t.id, c.person, kind, c.order)

    private fun department(job: String) = when (job) {
        "Director" -> "Directing"
        "Screenplay", "Writer", "Creator" -> "Writing"
        "Sound Designer", "Original Music Composer" -> "Sound"
        else -> "Production"
    }

    // ── Details ──

    private fun details(t: StubData.Title, q: Map<String, String>): JsonObject {
        // Homepage and tagline are always empty, and every company gets a null logo and origin
        // country US, where TMDB gives each its own.
        val base = row(t) - "genre_ids" + obj(
            "genres" to t.genreIds.map { id -> data.genres.getValue(t.media).first { it.int("id") == id } },
            "production_companies" to t.companies.map { obj("id" to it, "name" to data.companies[it], "logo_path" to null, "origin_country" to "US") },
            "homepage" to "", "tagline" to "",
        )
        // A film is only ever Released or Post Production here, never the Rumored, Planned, In
        // Production or Canceled that TMDB also uses.
        val extra = if (t.media == "movie") obj(
            "runtime" to t.src.int("runtime"), "imdb_id" to t.src.str("imdb_id"), "origin_country" to t.originCountry,
            "status" to if (t.date != null && t.date <= today) "Released" else "Post Production",
        ) else obj(
            "episode_run_time" to listOfNotNull(t.src.int("runtime")),
            "number_of_seasons" to t.seasons.count { it.number > 0 },
            "number_of_episodes" to t.episodes.size,
            "seasons" to t.seasons.map { s ->
                obj("id" to t.id * 100 + s.number, "season_number" to s.number, "episode_count" to s.episodes.size,
                    "name" to if (s.number == 0) "Specials" else "Season ${s.number}", "air_date" to s.start, "overview" to "",
                    "poster_path" to "/tv-${t.id}-s${s.number}-poster.jpg", "vote_average" to 0.0)
            },
            "last_episode_to_air" to t.lastAired?.let(::episode),
            "next_episode_to_air" to t.nextToAir?.let(::episode),
            "last_air_date" to t.lastAired?.air,
            "in_production" to (t.nextToAir != null),
            "status" to when {
                t.lastAired == null -> "In Production"
                t.nextToAir != null -> "Returning Series"
                else -> "Ended"
            },
        )
        val appended = q["append_to_response"].orEmpty().split(',').mapNotNull { name -> part(t, name.trim(), q)?.let { name.trim() to it } }
        return JsonObject(base + extra + appended)
    }

    /** A sub-resource: movie|tv/{id}/{name}, or its block under append_to_response. */
    private fun part(t: StubData.Title, name: String, q: Map<String, String>): JsonObject? = when (name) {
        "videos" -> obj("results" to t.src.list("videos").mapIndexed { i, v ->
            obj("iso_639_1" to (v.str("iso_639_1") ?: "en"), "iso_3166_1" to "US", "name" to v.str("name"), "key" to v.str("key"),
                "site" to (v.str("site") ?: "YouTube"), "size" to 1080, "type" to v.str("type"), "official" to v.bool("official"),
                "published_at" to "${(t.date ?: today).minusDays(30L - i)}T16:00:00.000Z", "id" to "v%x%02d".format(t.id, i))
        })
        "credits" -> obj(
            "cast" to t.cast().map { c -> obj(*(personFields(c.person) + listOf("character" to c.role, "credit_id" to creditId(t, c, "c"), "order" to c.order)).toTypedArray()) },
            "crew" to t.crew().map { c -> obj(*(personFields(c.person) + listOf("department" to department(c.role), "job" to c.role, "credit_id" to creditId(t, c, "j"))).toTypedArray()) },
        )
        "similar" -> page(byPopularity(data.titles.filter { it.media == t.media && it.id != t.id && !it.adult })
            .map { it to it.genreIds.count { g -> g in t.genreIds } }.filter { it.second > 0 }
            .sortedByDescending { it.second }.map { row(it.first) }, q)
        "external_ids" -> obj("imdb_id" to t.src.str("imdb_id"), "wikidata_id" to null, "facebook_id" to null, "instagram_id" to null, "twitter_id" to null)
        "images" -> images(t, q["include_image_language"]?.split(','))
        else -> null
    }

    /** Logos from the data, plus the poster and backdrop; include_image_language limits them ("null" = no language). */
    private fun images(t: StubData.Title, languages: List<String>?): JsonObject {
        fun image(lang: String?, path: String?, w: Int, h: Int, vote: Double) =
            obj("iso_639_1" to lang, "file_path" to path, "width" to w, "height" to h,
                "aspect_ratio" to (w * 1000.0 / h).roundToInt() / 1000.0, "vote_average" to vote, "vote_count" to if (vote > 0) 4 else 0)
        fun List<JsonObject>.langs() = filter { languages == null || (it.str("iso_639_1") ?: "null") in languages }
        val logos = t.src.list("logos").map { image(it.str("iso_639_1"), it.str("file_path"), it.int("width")!!, it.int("height")!!, it.num("vote_average")) }
        val posters = listOfNotNull(t.poster?.let { image(t.language, it, 2000, 3000, 5.3) })
        val backdrops = listOfNotNull(t.backdrop?.let { image(null, it, 3840, 2160, 5.4) })
        return obj("logos" to logos.langs(), "posters" to posters.langs(), "backdrops" to backdrops.langs())
    }

    private fun episode(e: StubData.Episode): JsonObject {
        val aired = e.air <= today
        val count = e.show.seasons.first { it.number == e.season }.episodes.size
        // Overview and production code are always empty, and the vote average is made up from the
        // ids rather than from votes. For example, show 12, episode 3 gives 6.5 + (12 + 21) % 30 /
        // 10.0 = 6.8.
        return obj("id" to e.show.id * 1000 + e.season * 100 + e.number, "show_id" to e.show.id,
            "season_number" to e.season, "episode_number" to e.number, "name" to (e.name ?: "Episode ${e.number}"),
            "overview" to "", "air_date" to e.air, "runtime" to e.show.src.int("runtime"),
            "episode_type" to if (e.number == count) "finale" else "standard", "production_code" to "",
            "still_path" to if (aired) "/tv-${e.show.id}-s${e.season}e${e.number}.jpg" else null,
            "vote_average" to if (aired) 6.5 + (e.show.id + e.number * 7) % 30 / 10.0 else 0.0, "vote_count" to if (aired) 12 else 0)
    }

    /**
     * Overview is always empty and vote_average is always 0.0, unlike TMDB's season details.
     */
    private fun season(s: StubData.Season) = obj("_id" to "s%x%02d".format(s.show.id, s.number), "id" to s.show.id * 100 + s.number,
        "season_number" to s.number, "name" to if (s.number == 0) "Specials" else "Season ${s.number}", "overview" to "",
        "air_date" to s.start, "poster_path" to "/tv-${s.show.id}-s${s.number}-poster.jpg", "vote_average" to 0.0,
        "episodes" to s.episodes.map(::episode))

    private companion object {
        val LISTS = setOf("popular", "top_rated", "now_playing", "upcoming", "on_the_air")
    }
}
