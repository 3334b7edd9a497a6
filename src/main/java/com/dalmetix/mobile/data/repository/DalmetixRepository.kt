package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.data.local.ProfileBackdropStore
import com.dalmetix.mobile.data.model.CastMember
import com.dalmetix.mobile.data.model.CatalogGenre
import com.dalmetix.mobile.data.model.CatalogHero
import com.dalmetix.mobile.data.model.CatalogShelf
import com.dalmetix.mobile.data.model.Episode
import com.dalmetix.mobile.data.model.EpisodeDrop
import com.dalmetix.mobile.data.model.NextUp
import com.dalmetix.mobile.data.model.PagedTitles
import com.dalmetix.mobile.data.model.SeasonInfo
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.model.TitleDetails
import com.dalmetix.mobile.data.model.TrailerClip
import com.dalmetix.mobile.data.remote.AniListApi
import com.dalmetix.mobile.data.remote.AniListMedia
import com.dalmetix.mobile.data.remote.AnimeShelf
import com.dalmetix.mobile.data.remote.TmdbApiService
import com.dalmetix.mobile.data.remote.TmdbConfig
import com.dalmetix.mobile.data.remote.dto.LogoImageDto
import com.dalmetix.mobile.data.remote.dto.PersonCreditsDto
import com.dalmetix.mobile.data.remote.dto.TitleDetailsDto
import com.dalmetix.mobile.data.remote.dto.TitleDto
import com.dalmetix.mobile.data.remote.dto.VideoDto
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Data orchestration and business rules. ViewModels talk to this, not to Retrofit.
 *
 * Serves catalogue content from TMDB, with anime shelves sourced from AniList and
 * matched back to TMDB titles.
 */
class DalmetixRepository(
    internal val api: TmdbApiService,
    val preferences: PreferencesRepository,
    private val profileBackdropStore: ProfileBackdropStore,
) {

    private val aniList = AniListApi()
    /** Cache of resolved titles for anime entries, keyed by id. */
    private val animeTmdbCache = ConcurrentHashMap<Int, Title>()

    val profileBackdropFlow: StateFlow<List<Title>> = profileBackdropStore.titlesFlow

    /** Matches titles of bonus material such as featurettes, bloopers and making-of pieces. */
    private val extraTitlePattern = Regex(
        "\\b(?:behind[\\s-]?the[\\s-]?scenes|making[\\s-]?of|the making of|featurette|blooper|deleted scenes?|gag reel|outtakes?|bonus (?:feature|disc)|extra footage|sneak peek|special features)\\b|\\bof\\s+['\"]",
        RegexOption.IGNORE_CASE,
    )
    private val personDepartments = setOf("acting", "directing", "writing", "production")
    private val notableCrewJobs = setOf("Director", "Writer", "Screenplay", "Creator")

    fun kidsMode(): Boolean = preferences.kidsMode()

    suspend fun validateKey(): Boolean {
        return runCatching { api.configuration() }.isSuccess
    }

    suspend fun trending(media: String = "all"): List<Title> {
        // Kids mode returns discover results sorted by popularity and skips the releasedTitles
        // filter.
        if (kidsMode()) return kidsDiscover(media, sortBy = "popularity.desc").results
        return api.trending(media).results.releasedTitles(media)
    }

    /**
     * Backdrops for the profile picker: the store's ready titles, or trending movies with
     * artwork while none are ready. A fetched trending set also refreshes the store in the background.
     */
    suspend fun profileBackdrops(): List<Title> {
        val cached = profileBackdropStore.readyTitles()
        // A failed fetch becomes null instead of throwing. Titles with neither a backdrop nor a
        // poster are dropped.
        val source = runCatching { api.trending("movie").results.map { it.toTitle("movie") } }.getOrNull()
            ?.filter { !it.backdropUrl.isNullOrBlank() || !it.posterUrl.isNullOrBlank() }
            ?.shuffled()
        // This refresh runs whenever the fetch succeeded, even if nothing survived the artwork
        // filter.
        if (source != null) profileBackdropStore.refreshInBackground(source)
        // Titles already in the store always win. The fetched set is used only while the store is
        // empty, capped at 10, so the result is empty when the fetch failed and nothing is cached.
        // Both paths reshuffle on every call.
        return (cached.ifEmpty { source?.take(10).orEmpty() }).shuffled()
    }

    suspend fun popular(media: String): List<Title> {
        if (kidsMode()) return kidsDiscover(media).results
        return api.popular(media).results.releasedTitles(media)
    }

    suspend fun popularPage(media: String, page: Int): PagedTitles {
        if (kidsMode()) return kidsDiscover(media, page)
        // totalPages is clamped to 1..500, so a reported 0 becomes 1 and 1000 becomes 500.
        return api.popular(media, page).let { dto ->
            PagedTitles(page = dto.page, totalPages = dto.totalPages.coerceIn(1, 500), results = dto.results.releasedTitles(media))
        }
    }

    suspend fun genres(media: String): List<CatalogGenre> {
        val all = api.genres(media).genres.map { CatalogGenre(it.id, it.name) }
        if (!kidsMode()) return all
        // Kids mode keeps only genres whose ids are in the allowed set.
        val allowed = kidsGenreIds(media)
        return all.filter { it.id in allowed }
    }

    suspend fun discoverPage(
        media: String,
        genreId: Int,
        page: Int,
        sortBy: String = "popularity.desc",
        minVotes: Int? = null,
    ): PagedTitles {
        // Kids mode takes precedence over the caller's vote-count filter, which is never passed to
        // kidsDiscover.
        if (kidsMode()) {
            // Kids mode only keeps the genre when it is one of the allowed kids genres.
            val kidsGenres = kidsGenreIds(media)
            val kidsGenre = if (kidsGenres.contains(genreId)) genreId else null
            return kidsDiscover(media, page, sortBy, kidsGenre)
        }
        val dto = api.discover(
            media = media,
            page = page,
            genres = genreId.toString(),
            sortBy = sortBy,
            voteCountGte = minVotes,
        )
        // Page count is clamped to 1..500.
        return PagedTitles(dto.page, dto.totalPages.coerceIn(1, 500), dto.results.releasedTitles(media))
    }

    // ── Browse shelves ─────────────────────

    suspend fun catalogBrowseShelves(media: String): List<CatalogShelf> = coroutineScope {
        // Any media value other than "movie" gets the TV shelves.
        if (media == "movie") movieBrowseShelves() else tvBrowseShelves()
    }

    suspend fun movieBrowseShelves(): List<CatalogShelf> = coroutineScope {
        // The shelf requests run concurrently inside coroutineScope; each shelf turns its own
        // failure into no shelf.
        browseShelves(
            "movie",
            listOf("Action", "Horror", "Comedy"),
            listOf(
                async { inTheatersShelf() },
                async { newThisMonthShelf() },
            ),
            listOf(
                async { comingSoonShelf() },
            ),
        )
    }

    suspend fun tvBrowseShelves(): List<CatalogShelf> = coroutineScope {
        browseShelves(
            "tv",
            listOf("Drama", "Comedy", "Crime"),
            listOf(
                async { tvBrowsePopularShelf() },
                async { tvBrowseOnTheAirShelf() },
            ),
            listOf(
                async { tvBrowseKdramaShelf() },
            ),
        )
    }

    // Two shelves and no heroes; the Catalog screen uses the fuller genreCatalogShelves extension.
    suspend fun popularAndTopRatedGenreShelves(
        media: String,
        genre: CatalogGenre,
    ): Triple<List<CatalogHero>, List<CatalogShelf>, PagedTitles> = coroutineScope {
        // Both genre requests start before either is awaited, so the two run concurrently.
        val popular = async { discoverPage(media, genre.id, 1, "popularity.desc", null) }
        val topRated = async { discoverPage(media, genre.id, 1, "vote_average.desc", 200) }
        // The popular page serves twice: its items fill the first shelf, and the page itself is
        // returned as the third element.
        val page = popular.await()
        // The hero list is always empty here.
        Triple(
            emptyList<CatalogHero>(),
            listOf(
                CatalogShelf("Popular " + genre.name, page.results),
                CatalogShelf("Top Rated " + genre.name, topRated.await().results),
            ),
            page,
        )
    }

    /**
     * Builds the shelf list for one media type in a fixed order: "Trending", the [middle]
     * shelves, "Top rated", the [tail] shelves and finally the shelves for the requested
     * [genres]. Empty Trending, Top rated and genre shelves and null extra shelves are skipped.
     */
    private suspend fun browseShelves(
        media: String,
        genres: List<String>,
        middle: List<Deferred<CatalogShelf?>>,
        tail: List<Deferred<CatalogShelf?>>,
    ): List<CatalogShelf> = coroutineScope {
        // Start the genre lookup, Trending and Top rated requests in parallel, then stitch the
        // shelves together in a fixed order regardless of which network call returns first.
        val genreListDeferred = async { loadGenreList(media) }
        val trendingDeferred = async { loadTrendingTitles(media) }
        val topRatedDeferred = async { loadTopRatedTitles(media) }

        // Matching ignores case, and shelf order follows genreList's order, not the order of
        // [genres]. Requested names with no matching genre are silently dropped.
        val genreShelfDeferreds = genreListDeferred.await()
            .filter { genre -> genres.any { it.equals(genre.name, ignoreCase = true) } }
            .map { genre -> async { loadNamedGenreShelf(genre, media) } }

        val genreShelves = genreShelfDeferreds.awaitAll()
        val assembled = mutableListOf<CatalogShelf>()
        trendingDeferred.await().takeIf { it.isNotEmpty() }?.let { assembled.add(CatalogShelf("Trending", it, "trending")) }
        // The caller starts the middle and tail deferreds. They are awaited here in list order, so
        // a slow early shelf holds back later ones even if they already finished.
        middle.forEach { it.await()?.let { shelf -> assembled.add(shelf) } }
        topRatedDeferred.await().takeIf { it.isNotEmpty() }?.let { assembled.add(CatalogShelf("Top rated", it, "top-rated")) }
        tail.forEach { it.await()?.let { shelf -> assembled.add(shelf) } }
        genreShelves.filter { it.titles.isNotEmpty() }.forEach { assembled.add(it) }
        assembled
    }

    /**
     * "New this month" — movies released so far this month (from the first of the month
     * through today), most popular first. In kids mode the kid-safe discover list sorted by
     * newest release is used instead.
     */
    suspend fun newThisMonth(): List<Title> {
        val today = LocalDate.now()
        val monthStart = today.withDayOfMonth(1).toString()
        val todayIso = today.toString()
        if (kidsMode()) {
            return kidsDiscover("movie", sortBy = "primary_release_date.desc").results
        }
        val page = api.discover(
            media = "movie", page = 1, sortBy = "popularity.desc", includeAdult = false,
            primaryReleaseDateGte = monthStart,
            primaryReleaseDateLte = todayIso,
        )
        return page.results.releasedTitles("movie")
    }

    /**
     * Picks hero titles among the released ones, preferring those with backdrop artwork;
     * deterministic for a given list.
     */
    fun pickHeroes(titles: List<Title>, limit: Int): List<Title> {
        // If no released title has a backdrop, all released titles are used instead. If none are
        // released, the result is empty. Input order is kept either way.
        return titles.filter { it.isReleased }
            .filter { !it.backdropUrl.isNullOrBlank() }
            .ifEmpty { titles.filter { it.isReleased } }
            .take(limit)
    }

    /**
     * Hero titles for kids profiles: kid-safe movies and shows alternating, artwork first.
     */
    suspend fun kidsHero(): List<Title> = coroutineScope {
        val movies = async { kidsDiscover("movie").results }
        val shows = async { kidsDiscover("tv").results }
        pickHeroes(interleave(movies.await(), shows.await()), 10)
    }

    /**
     * Alternates elements from the two lists, then appends whatever remains of the longer one. For
     * example, [a, b, c] and [x] give [a, x, b, c].
     */
    internal fun <T> interleave(first: List<T>, second: List<T>): List<T> {
        val out = ArrayList<T>(first.size + second.size)
        val max = maxOf(first.size, second.size)
        for (i in 0 until max) {
            if (i < first.size) out.add(first[i])
            if (i < second.size) out.add(second[i])
        }
        return out
    }

    // ---- Home -------------------------------------------------------------------------

    suspend fun trendingAnime(limit: Int = 16): List<Title> {
        // Kids mode returns nothing before any network call.
        if (kidsMode()) return emptyList()
        val page = aniList.trending(page = 1)
        // Only the first limit items are resolved; a negative limit makes take throw.
        val items = page.media.take(limit)
        return resolveAnime(items)
    }

    suspend fun kdramaTitles(limit: Int = 16): List<Title> {
        if (kidsMode()) return emptyList()
        val data = api.discover(
            media = "tv", page = 1,
            originCountry = "KR",
            originalLanguage = "ko",
            sortBy = "popularity.desc",
            includeAdult = false
        )
        return data.results.releasedTitles("tv").take(limit)
    }

    suspend fun disneyTitles(limit: Int = 16): List<Title> {
        if (kidsMode()) return emptyList()
        val data = api.discover(
            media = "movie", page = 1,
            withCompanies = "2|3",
            sortBy = "popularity.desc",
            includeAdult = false
        )
        return data.results.releasedTitles("movie").take(limit)
    }

    suspend fun topPhilippines(limit: Int = 10): List<Title> {
        if (kidsMode()) return emptyList()
        // Each discover call falls back to an empty list on its own, so one failing source still
        // leaves the other.
        val movies = runCatching {
            val data = api.discover(media = "movie", page = 1, sortBy = "popularity.desc", includeAdult = false,
                region = "PH", watchRegion = "PH", watchMonetizationTypes = "flatrate|free|ads|rent|buy")
            data.results.releasedTitles("movie")
        }.getOrDefault(emptyList())
        val series = runCatching {
            val data = api.discover(media = "tv", page = 1, sortBy = "popularity.desc", includeAdult = false,
                region = "PH", watchMonetizationTypes = "flatrate|free|ads|rent|buy")
            data.results.releasedTitles("tv")
        }.getOrDefault(emptyList())
        // Alternate movies and series, append the leftovers, then drop titles without a poster
        // and duplicates by media and id.
        val mixed = buildList {
            // With 3 movies and 5 series the order is M S M S M S S S.
            val pairCount = minOf(movies.size, series.size)
            for (index in 0 until pairCount) {
                add(movies[index])
                add(series[index])
            }
            addAll(movies.drop(pairCount))
            addAll(series.drop(pairCount))
        }.filter { !it.posterUrl.isNullOrBlank() }
            .distinctBy { "${it.media}-${it.id}" }
            .take(limit)
        // Below six titles the trending fallback runs instead. With a limit under 6 this check can
        // never pass, so the fallback always runs; a failed fallback returns the mixed list.
        if (mixed.size >= 6) return mixed
        return runCatching {
            api.trending(media = "all", region = "PH").results
                .filter { it.mediaType == "movie" || it.mediaType == "tv" }
                .mapNotNull { dto -> dto.toBrowseTitle(dto.mediaType ?: "movie") }
                .filter { it.isReleased && !it.posterUrl.isNullOrBlank() }
                .distinctBy { "${it.media}-${it.id}" }
                .take(limit)
        }.getOrDefault(mixed)
    }

    suspend fun becauseYouWatched(limit: Int = 16): Pair<String, List<Title>>? {
        if (kidsMode()) return null
        // The anchor is the first continue entry that is a show or a movie.
        val anchor = preferences.continueFlow.first()
            .firstOrNull { it.media == "tv" || it.media == "movie" }
            ?: return null
        val similar = runCatching { details(anchor.media, anchor.id).similar }.getOrDefault(emptyList())
        val picks = similar.filter { it.id != anchor.id && !it.posterUrl.isNullOrBlank() }.take(limit)
        if (picks.isEmpty()) return null
        return "Because you watched ${anchor.name}" to picks
    }

    suspend fun comingSoon(limit: Int = 16): List<Title> {
        if (kidsMode()) return emptyList()
        val today = LocalDate.now()
        val windowEnd = today.plusDays(30)
        val movies = runCatching {
            api.upcoming("PH").results.mapNotNull { it.toBrowseTitle("movie") }
        }.getOrDefault(emptyList())
        // TV shows whose first air date falls between today and the end of the window
        val shows = runCatching {
            api.discover(
                media = "tv",
                page = 1,
                sortBy = "first_air_date.asc",
                includeAdult = false,
                firstAirDateGte = today.toString(),
                firstAirDateLte = windowEnd.toString(),
            ).results.mapNotNull { it.toBrowseTitle("tv") }
        }.getOrDefault(emptyList())
        return (movies + shows)
            .filter { !it.isReleased && !it.posterUrl.isNullOrBlank() }
            .distinctBy { "${it.media}-${it.id}" }
            .take(limit)
    }

    suspend fun watchlistEpisodeDrops(): List<EpisodeDrop> {
        if (kidsMode()) return emptyList()
        val today = LocalDate.now()
        val weekStart = today.minusDays(7)
        val fmt = DateTimeFormatter.ISO_LOCAL_DATE
        // Merges the watchlist and continue lists with the first copy kept per id, and caps them
        // at 24 shows. Each show needs one details request, so this allows up to 24 concurrent
        // calls.
        val pool = (preferences.watchlistFlow.first() + preferences.continueFlow.first())
            .filter { it.media == "tv" }
            .distinctBy { it.id }
            .take(24)
        return watchlistEpisodeDrops(pool, fmt, today, weekStart)
    }

    suspend fun animeBrowseShelves(): List<CatalogShelf> = coroutineScope {
        if (kidsMode()) return@coroutineScope emptyList()
        val shelves = listOf(
            AnimeShelf.Trending to "Trending",
            AnimeShelf.Season to "This season",
            AnimeShelf.Popular to "Popular",
            AnimeShelf.Movies to "Movies",
        )
        shelves.map { (shelf, title) ->
            async { loadAnimeShelf(title, shelf) }
        }.awaitAll().filter { it.titles.isNotEmpty() }
    }

    suspend fun animePage(shelf: AnimeShelf, page: Int): PagedTitles {
        // Kids mode never queries AniList and gets one empty page.
        if (kidsMode()) return PagedTitles(1, 1, emptyList())
        return try {
            val result = aniList.page(shelf, page)
            // When AniList reports no next page, the second value stays at the current page.
            PagedTitles(page, if (result.hasNext) page + 1 else page, resolveAnime(result.media))
        } catch (_: Throwable) {
            // If AniList fails, fall back to TMDB's animation TV rather than showing
            // an empty screen.
            val fallback = api.discover("tv", page, "16")
            // Clamped to 1..500, so an empty result still reports one page.
            PagedTitles(
                fallback.page,
                fallback.totalPages.coerceIn(1, 500),
                fallback.results.releasedTitles("tv"),
            )
        }
    }

    /**
     * Kids-mode discover query. Movies are additionally limited to US certification PG
     * or lower, and [isKidsSafe] filters the returned rows client-side.
     */
    internal suspend fun kidsDiscover(
        media: String,
        page: Int = 1,
        sortBy: String = "popularity.desc",
        genreId: Int? = null,
    ): PagedTitles {
        // A caller-supplied genre replaces the default kids genre query.
        val genreQuery = genreId?.toString() ?: kidsGenreQuery(media)
        val isMovie = media == "movie"
        val response = api.discover(
            media = media,
            page = page,
            genres = genreQuery,
            sortBy = sortBy,
            includeAdult = false,
            certificationCountry = if (isMovie) "US" else null,
            certificationLte = if (isMovie) "PG" else null,
        )
        val gated = response.results.filter { isKidsSafe(it, media) }
        return PagedTitles(response.page, response.totalPages.coerceIn(1, 500), gated.releasedTitles(media))
    }

    /** Pipe-joined (OR) TMDB genre ids for a kids discover query. */
    private fun kidsGenreQuery(media: String): String =
        if (media == "tv") "16|10751|10762" else "16|10751"

    /** TMDB genre ids (Animation, Family, and Kids for TV) a kids-safe title may carry. */
    private fun kidsGenreIds(media: String): Set<Int> =
        if (media == "tv") setOf(16, 10751, 10762)
        else setOf(16, 10751)

    private fun isKidsSafe(dto: TitleDto, fallbackMedia: String): Boolean {
        if (dto.adult) return false // TMDB's adult flag — always out
        // Rows without a known media type are judged against the caller's media.
        val itemMedia = when (dto.mediaType) {
            "tv" -> "tv"
            "movie" -> "movie"
            else -> fallbackMedia
        }
        val ids = dto.genreIds
        // Titles without genre ids are kept; otherwise one kids genre is required.
        return ids.isEmpty() || ids.any { it in kidsGenreIds(itemMedia) }
    }

    /**
     * Resolves AniList entries to TMDB titles concurrently, dropping unmatched ones; callers use
     * the resolveAnime extension, which also drops repeats.
     */
    private suspend fun resolveAnimeEntries(items: List<AniListMedia>): List<Title> = coroutineScope {
        // Results keep AniList order, minus the unmatched entries.
        items.map { media -> async { resolveTmdb(media) } }.awaitAll().filterNotNull()
    }

    internal suspend fun resolveTmdb(media: AniListMedia): Title? {
        // Only successful matches are cached, so an entry with no TMDB match is searched again on
        // every call.
        animeTmdbCache[media.id]?.let { return it }
        // The English title is tried before romaji; duplicates are dropped so one query is never
        // searched twice.
        val queries = listOfNotNull(media.title?.english, media.title?.romaji)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        val preferMovie = media.format == "MOVIE"
        // seasonYear takes priority over the start date's year.
        val year = media.seasonYear ?: media.startDate?.year
        for (query in queries) {
            // A failed search counts as no hits, so the next query is still tried.
            val hits = runCatching { api.search(query).results }.getOrDefault(emptyList())
            val best = pickTmdb(hits, preferMovie, year) ?: continue
            // The title takes the preferred type even when the chosen hit came from the other-type
            // fallback in pickTmdb.
            return best.toTitle(if (preferMovie) "movie" else "tv").also { animeTmdbCache[media.id] = it }
        }
        return null
    }

    private fun pickTmdb(hits: List<TitleDto>, preferMovie: Boolean, year: Int?): TitleDto? {
        val playable = hits.filter { it.isPlayableSearchHit() }
        val wantType = if (preferMovie) "movie" else "tv"
        // When no playable hit has the wanted type, any playable hit becomes a candidate.
        val candidates = playable.filter { it.mediaType == wantType }.ifEmpty { playable }
        // Prefer an exact release-year match, then one within a year, else the first
        // candidate.
        if (year != null) {
            candidates.firstOrNull { releaseYear(it) == year }?.let { return it }
            // With year 2019, a 2018 or 2020 release matches here.
            candidates.firstOrNull { val y = releaseYear(it); y != null && abs(y - year) <= 1 }?.let { return it }
        }
        return candidates.firstOrNull()
    }

    /**
     * "2019-04-06" gives 2019; a short or non-numeric date gives null.
     */
    private fun releaseYear(dto: TitleDto): Int? =
        (dto.releaseDate ?: dto.firstAirDate)?.take(4)?.toIntOrNull()

    // ── Live search — multi across movies + TV + people, so a typed name
    //    surfaces the matching person AND their works.

    suspend fun search(query: String, page: Int = 1): PagedTitles {
        val result = api.search(query = query, page = page)
        // TMDB multi-search returns "person" rows too — only playable hits
        // are kept as titles, but on the first page the best matching person
        // is used to pull their filmography as extra titles.
        val playable = result.results.filter { it.isPlayableSearchHit() }
        // Only the first page picks a person, so later pages don't repeat the filmography.
        val topPerson = if (page <= 1) pickSearchPerson(query, result.results) else null
        val people = personFilmography(topPerson)
        // The filmography goes first when the query names that person.
        val ordered = if (topPerson != null && topPerson.matchesSearchName(query)) {
            people + playable
        } else {
            playable + people
        }
        // The key joins media type and id because a movie and a TV show can share an id, so
        // movie-550 and tv-550 both stay. distinctBy keeps the first copy, so the ordering above
        // decides which duplicate survives.
        val titles = ordered
            .distinctBy { "${it.mediaType.orEmpty()}-${it.id}" }
            .filter { title ->
                if (kidsMode()) {
                    // In kids mode a hit with no genre ids is dropped before the safety check, so
                    // an unclassified title never passes.
                    if (title.genreIds.isEmpty()) return@filter false
                    isKidsSafe(title, title.mediaType ?: "movie")
                } else {
                    true
                }
            }
            .mapNotNull { title ->
                title.toBrowseTitle(fallbackMedia = title.mediaType ?: "movie")
            }
        return PagedTitles(
            page = result.page,
            totalPages = result.totalPages.coerceIn(1, 500),
            results = titles,
        )
    }

    // ── Discover / home rails (browse-only) — only RELEASED titles, so
    //    the rails never show unreleased entries.

    suspend fun topRated(media: String): List<Title> {
        // Kids mode skips the regular endpoint and serves kids discover results sorted by rating
        // instead.
        if (kidsMode()) {
            return kidsDiscover(media = media, sortBy = "vote_average.desc").results
        }
        val response = api.topRated(media)
        return response.results.releasedTitles(media)
    }

    suspend fun nowPlaying(): List<Title> {
        if (kidsMode()) {
            return kidsDiscover(media = "movie", sortBy = "primary_release_date.desc").results
        }
        val response = api.nowPlaying()
        return response.results.releasedTitles("movie")
    }

    suspend fun onTheAir(): List<Title> {
        if (kidsMode()) {
            return kidsDiscover(media = "tv", sortBy = "first_air_date.desc").results
        }
        val response = api.onTheAir()
        return response.results.releasedTitles("tv")
    }

    // ── Title logo.

    /** English wordmark logo URL for a title. */
    suspend fun titleLogoUrl(media: String, id: Int): String? {
        val images = api.images(media, id)
        return TmdbConfig.logoUrl(pickEnglishLogoPath(images.logos))
    }

    // ── Details in browse-only mode — includes TV seasons.

    suspend fun details(media: String, id: Int): TitleDetails {
        val dto = api.details(media, id)
        val title = dto.toTitle(media)
        val runtime = if (media == "tv") {
            val seasons = dto.numberOfSeasons?.let { "$it season${if (it == 1) "" else "s"}" }
            val perEpisode = dto.episodeRunTime.firstOrNull()?.let { "$it min/ep" }
            // Gives e.g. "3 seasons · 45 min/ep", or just "1 season" when no episode runtime is
            // listed. It is an empty string when neither is known.
            listOfNotNull(seasons, perEpisode).joinToString(" · ")
        } else {
            dto.runtime?.let { "$it min" }.orEmpty()
        }
        val similar = dto.similar?.results.orEmpty()
            .filter { title -> !kidsMode() || isKidsSafe(title, media) }
            .releasedTitles(media)
        val trailerKey = pickYoutubeTrailerKey(dto.videos?.results ?: emptyList())
        // "Director" =
        //   1. crew.job == "Director"
        //   2. fall back to crew.job == "Executive Producer" when no
        //      Director is listed.
        val director = dto.credits?.crew
            ?.firstOrNull { it.job.equals("Director", ignoreCase = true) }
            ?.name
            .orEmpty()
        // The executive producer is used only when no director name was found or it is blank.
        val directorOrEp = director.ifBlank {
            dto.credits?.crew
                ?.firstOrNull { it.job.equals("Executive Producer", ignoreCase = true) }
                ?.name
                .orEmpty()
        }
        // Full genre list joined with " · ".
        val genres = dto.genres
            .joinToString(" · ") { it.name }
        // TV seasons — drop TMDB "Specials" (season 0).
        val seasons = dto.seasons
            .filter { it.seasonNumber > 0 }
            .map {
                SeasonInfo(
                    number = it.seasonNumber,
                    name = it.name ?: "Season ${it.seasonNumber}",
                    episodeCount = it.episodeCount,
                )
            }
        // TMDB `credits.cast` is ordered by importance; the first 16 are kept.
        val cast = dto.credits?.cast.orEmpty().take(16).map { member ->
            CastMember(
                name = member.name,
                character = member.character.orEmpty(),
                profileUrl = TmdbConfig.profileUrl(member.profilePath),
            )
        }
        return TitleDetails(
            title = title,
            runtimeLabel = runtime,
            genres = genres,
            seasons = seasons,
            cast = cast,
            director = directorOrEp,
            trailerKey = trailerKey,
            similar = similar,
        )
    }

    suspend fun episodes(id: Int, season: Int): List<Episode> = api.season(id, season).episodes.map {
        Episode(it.episodeNumber, it.seasonNumber, it.name ?: "Episode ${it.episodeNumber}", it.overview ?: "", TmdbConfig.stillUrl(it.stillPath), it.runtime)
    }

    suspend fun nextEpisode(titleId: Int, season: Int, episode: Int): NextUp? {
        // Failed lookups become empty lists, so errors end in null rather than throwing. Season
        // numbers 0 and below are skipped.
        val seasons = runCatching { details("tv", titleId).seasons }
            .getOrDefault(emptyList())
            .filter { it.number > 0 }
            .sortedWith(SeasonNumberComparator())

        val currentEpisodes = runCatching { episodes(titleId, season) }
            .getOrDefault(emptyList())

        val next = currentEpisodes
            .filter { it.number > episode }
            .minByOrNull { it.number }

        if (next != null) return next.toNextUp()

        // Otherwise take the first episode of the earliest later season that has one.
        return seasons
            .filter { it.number > season }
            .firstNotNullOfOrNull { info ->
                runCatching { episodes(titleId, info.number) }
                    .getOrDefault(emptyList())
                    .filter { it.number > 0 }
                    .minByOrNull { it.number }
                    ?.toNextUp()
            }
    }

    private fun Episode.toNextUp() = NextUp(season, number, name, stillUrl)

    private suspend fun personFilmography(person: TitleDto?): List<TitleDto> {
        if (person == null) return emptyList()
        val credits = runCatching { api.personCredits(person.id) }.getOrNull() ?: return emptyList()
        return credits.filmography()
            .asSequence()
            .filter { it.isPlayableSearchHit() }
            .sortedWith(PopularityDescendingComparator())
            .take(40)
            .toList()
    }

    private fun pickSearchPerson(query: String, hits: List<TitleDto>): TitleDto? {
        val candidates = hits.filter { it.isNamedPerson() }
        if (candidates.isEmpty()) return null
        val nameMatch = candidates.firstOrNull { it.matchesSearchName(query) }
        if (nameMatch != null) return nameMatch
        val popular = candidates.firstOrNull()
        // When no hit matches the query by name, the first person candidate is used only if the
        // top overall hit is itself a person.
        return if (hits.firstOrNull()?.mediaType == "person") popular else null
    }

    private fun PersonCreditsDto.filmography(): List<TitleDto> {
        val crew = crew.filter { it.job in notableCrewJobs }
        return cast + crew
    }

    private fun TitleDto.isNamedPerson(): Boolean {
        if (mediaType != "person") return false
        val dept = knownForDepartment.orEmpty().lowercase()
        // Entries in personDepartments must be lowercase to match this lowercased value. A missing
        // department is accepted.
        return dept.isEmpty() || dept in personDepartments
    }

    private fun TitleDto.matchesSearchName(query: String): Boolean {
        val name = name.orEmpty().trim().lowercase()
        val normalized = query.trim().lowercase()
        if (name.isBlank() || normalized.isBlank()) return false
        if (name == normalized || name.startsWith("$normalized ")) return true
        // One-letter words are dropped, so "j smith" needs only "smith" somewhere in the name.
        val words = normalized.split(Regex("\\s+")).filter { it.length > 1 }
        return words.isNotEmpty() && words.all { name.contains(it) }
    }

    // A search hit counts only if it is a dated, non-adult movie or show with a poster
    // and no extra-content wording in its title, name or overview.
    private fun TitleDto.isPlayableSearchHit(): Boolean {
        if (mediaType != "movie" && mediaType != "tv") return false
        if (posterPath.isNullOrBlank()) return false
        val date = releaseDate ?: firstAirDate ?: ""
        // Requires at least a four-character year, because titles take their year from the first
        // four characters of the date.
        if (date.length < 4) return false
        if (video) return false
        if (adult) return false
        val text = "${title.orEmpty()} ${name.orEmpty()} ${overview.orEmpty()}"
        return !extraTitlePattern.containsMatchIn(text)
    }

    internal fun List<TitleDto>.releasedTitles(media: String): List<Title> =
        mapNotNull { it.toBrowseTitle(media) }.filter { it.isReleased }

    private fun TitleDto.toBrowseTitle(fallbackMedia: String): Title? {
        if (posterPath.isNullOrBlank()) return null
        return toTitle(fallbackMedia)
    }

    private fun TitleDto.toTitle(fallbackMedia: String): Title {
        // A dated record without a movie title is a show even when the media type is missing.
        val media = when {
            mediaType == "tv" -> "tv"
            // A record with a first-air date but no movie title is treated as a show.
            !firstAirDate.isNullOrBlank() && title.isNullOrBlank() -> "tv"
            mediaType == "movie" -> "movie"
            else -> fallbackMedia
        }
        val date = releaseDate ?: firstAirDate ?: ""
        return Title(
            id,
            media,
            title ?: name ?: "Untitled",
            overview.orEmpty(),
            TmdbConfig.posterUrl(posterPath),
            TmdbConfig.backdropUrl(backdropPath),
            voteAverage,
            date.take(4),
            releasedOn = date.take(10),
            originalLanguage = originalLanguage.orEmpty(),
        )
    }

    private fun TitleDetailsDto.toTitle(media: String): Title {
        val date = releaseDate ?: firstAirDate ?: ""
        return Title(
            id,
            media,
            title ?: name ?: "Untitled",
            overview.orEmpty(),
            TmdbConfig.posterUrl(posterPath),
            TmdbConfig.backdropUrl(backdropPath),
            voteAverage,
            date.take(4),
            imdbId ?: externalIds?.imdbId ?: "",
            date.take(10),
            originalLanguage.orEmpty(),
        )
    }

    /**
     * The three pages load concurrently. If any request throws, the others are cancelled and the
     * exception propagates.
     */
    suspend fun popularTrailerCandidatePage(page: Int): List<Title> = coroutineScope {
        val movies = async { api.popularMovies(page).results.releasedTitles("movie") }
        val shows = async { api.popularTv(page).results.releasedTitles("tv") }
        val anime = async { api.discoverAnime(page).results.releasedTitles("tv") }
        weightedTrailerMix(movies.await(), shows.await(), anime.await())
    }

    // Roughly seven movies, two shows and one anime title per ten slots; when a queue runs
    // dry the others fill in. Duplicates by media and id are dropped.
    internal fun weightedTrailerMix(movies: List<Title>, shows: List<Title>, anime: List<Title>): List<Title> {
        // Shuffling gives each call a different order within each source.
        val movieQueue = movies.shuffled().toMutableList()
        val showQueue = shows.shuffled().toMutableList()
        val animeQueue = anime.shuffled().toMutableList()
        val mixed = ArrayList<Title>(movieQueue.size + showQueue.size + animeQueue.size)
        var slot = 0
        while (movieQueue.isNotEmpty() || showQueue.isNotEmpty() || animeQueue.isNotEmpty()) {
            val source = when {
                // Slot positions 0-6 of every ten take a movie, 7-8 a show and 9 an anime title. A
                // movie is also taken in any slot once both other queues are empty.
                movieQueue.isNotEmpty() && (slot % 10 < 7 || (showQueue.isEmpty() && animeQueue.isEmpty())) -> movieQueue
                // A show also takes slot 9 when the anime queue is empty.
                showQueue.isNotEmpty() && (slot % 10 < 9 || animeQueue.isEmpty()) -> showQueue
                animeQueue.isNotEmpty() -> animeQueue
                movieQueue.isNotEmpty() -> movieQueue
                showQueue.isNotEmpty() -> showQueue
                else -> break
            }
            mixed += source.removeAt(0)
            slot++
        }
        // Shows and anime are both tagged "tv", so a title that is in both the popular and the
        // anime lists appears once. The first occurrence keeps its mixed position.
        return mixed.distinctBy { "${it.media}-${it.id}" }
    }

    suspend fun resolveTrailer(title: Title): TrailerClip? {
        // Any failure while fetching videos is treated as having no videos, so the result is null
        // rather than an error.
        val videos = runCatching { api.videos(title.media, title.id).results }.getOrDefault(emptyList())
        val key = pickYoutubeTrailerKey(videos) ?: return null
        return TrailerClip(title, key)
    }

    // Prefers an official "Official Trailer", then the last official trailer, the last
    // trailer, the first teaser and finally any YouTube video.
    private fun pickYoutubeTrailerKey(videos: List<VideoDto>): String? {
        val youtube = videos.filter { it.site.equals("YouTube", ignoreCase = true) && !it.key.isNullOrBlank() }
        val trailers = youtube.filter { it.type.equals("Trailer", ignoreCase = true) }
        return trailers.firstOrNull { it.official && it.name.orEmpty().contains("Official Trailer", ignoreCase = true) }?.key
            ?: trailers.lastOrNull { it.official }?.key
            ?: trailers.lastOrNull()?.key
            ?: youtube.firstOrNull { it.type.equals("Teaser", ignoreCase = true) }?.key
            ?: youtube.firstOrNull()?.key
    }

    // Narrows English logos to PNGs, then to wide wordmarks, keeping the wider set
    // whenever a narrowing step would leave nothing.
    private fun pickEnglishLogoPath(logos: List<LogoImageDto>): String? {
        val english = logos.filter { it.language.equals("en", ignoreCase = true) && !it.filePath.isNullOrBlank() }
        if (english.isEmpty()) return null
        val pngs = english.filter { it.filePath.orEmpty().endsWith(".png", ignoreCase = true) }
        val preferred = pngs.ifEmpty { english }
        val wide = preferred.filter { it.isWideWordmark() }
        return wide.ifEmpty { preferred }
            .maxWithOrNull(WidthTieBreakComparator(VoteAverageComparator()))
            ?.filePath
    }

    private fun LogoImageDto.isWideWordmark(): Boolean {
        val ratio = when {
            // A given aspect ratio wins. Otherwise it is computed from the size, e.g. 500×200
            // gives 2.5, which counts as wide. An unknown size gives 0, which never does.
            aspectRatio > 0.0 -> aspectRatio
            width > 0 && height > 0 -> width.toDouble() / height
            else -> 0.0
        }
        return ratio >= 1.5
    }
}
