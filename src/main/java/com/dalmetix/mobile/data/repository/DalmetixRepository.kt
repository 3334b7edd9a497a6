package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.data.local.ProfileBackdropStore
import com.dalmetix.mobile.data.model.CatalogGenre
import com.dalmetix.mobile.data.model.PagedTitles
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.remote.AniListApi
import com.dalmetix.mobile.data.remote.TmdbApiService
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.StateFlow
import kotlin.text.Regex
import kotlin.text.RegexOption

class DalmetixRepository(
    private val api: TmdbApiService,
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

    suspend fun trending(media: String): List<Title> {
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
}
