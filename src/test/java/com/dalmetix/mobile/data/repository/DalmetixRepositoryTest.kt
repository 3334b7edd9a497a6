/*
 * Tests DalmetixRepository over HTTP against StubServer, which serves TMDB, its images and AniList
 * at URLs passed through system properties. setUp clears the shared preferences store, saves the
 * stub's API key, makes default the active profile and wires the repository to a TmdbClient that
 * reads the key from preferences. tearDown clears the properties and closes the server. The tests
 * cover home, personalised and regional rows, kids filtering, and catalog and genre shelves with
 * paging. They also cover anime shelves matched back to TMDB, search, details, logos, trailers and
 * watchlist episode drops, all judged against the stub's fixed catalogue.
 */
package com.dalmetix.mobile.data.repository

import android.app.Application
import android.content.Context
import com.dalmetix.mobile.clearStore
import androidx.test.core.app.ApplicationProvider
import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.data.local.ProfileBackdropStore
import com.dalmetix.mobile.data.model.CatalogGenre
import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.remote.AnimeShelf
import com.dalmetix.mobile.data.remote.TmdbClient
import com.dalmetix.stubs.StubServer
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The repository built as AppContainer builds it, against the TMDB and AniList stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DalmetixRepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val stub = StubServer().start()
    private lateinit var preferences: PreferencesRepository
    private lateinit var repository: DalmetixRepository

    @Before
    fun setUp() = runBlocking {
        // The properties are set before anything below is created, so the client and the
        // repository see the stub's URLs.
        System.setProperty("dalmetix.tmdb.url", stub.tmdbUrl)
        System.setProperty("dalmetix.tmdb.images", stub.imagesUrl)
        System.setProperty("dalmetix.anilist.url", stub.aniListUrl)
        // The preferences DataStore outlives each test in this process; start from an empty one.
        clearStore(context)
        preferences = PreferencesRepository(context, defaultApiKey = "")
        preferences.saveApiKey(stub.apiKey)
        // Per-profile data such as continue-watching and the watchlist needs an active profile.
        preferences.setActiveProfile("default")
        // preferences::currentKey is a function reference, so the client asks preferences for the
        // key each time it needs one.
        repository = DalmetixRepository(TmdbClient.create(apiKey = preferences::currentKey), preferences, ProfileBackdropStore(context))
    }

    @After
    fun tearDown() {
        listOf("dalmetix.tmdb.url", "dalmetix.tmdb.images", "dalmetix.anilist.url").forEach(System::clearProperty)
        stub.close()
    }

    private fun List<Title>.names() = map { it.name }

    /**
     * Builds a Title with a poster, an optional backdrop and a year taken from the first four
     * characters of the release date.
     */
    private fun title(id: Int, media: String = "movie", backdrop: Boolean = true, releasedOn: String = "2020-01-01") =
        Title(id, media, "t$id", "", "poster", if (backdrop) "backdrop" else null, 0.0, releasedOn.take(4), releasedOn = releasedOn)

    /**
     * Builds a saved entry without a poster, whose season, episode and progress are what
     * continue-watching reads.
     */
    private fun saved(id: Int, name: String, media: String = "tv", season: Int = 1, episode: Int = 1, progress: Float = 0f) =
        SavedTitle(id, media, name, null, "", season = season, episode = episode, progress = progress)

    @Test
    fun homeRowsHoldReleasedTitlesMostPopularFirst() = runBlocking {
        val trending = repository.trending()
        assertEquals(listOf("Milo and the Tide Machine", "Night Shift at Grayhill", "The Orbital"), trending.names().take(3))
        // The third trending hit is a show, so trending mixes films and shows.
        assertEquals("tv", trending[2].media)
        // People from the mixed trending list never become titles.
        assertFalse("Mara Ellison" in trending.names())
        // Unreleased Iron Monsoon and poster-less Copper Valley stay off the popular row.
        val popular = repository.popular("movie")
        assertEquals(listOf("Milo and the Tide Machine", "Night Shift at Grayhill", "The Ember Crown", "Crimson Ledger"), popular.names().take(4))
        assertTrue(popular.none { it.name == "Iron Monsoon" || it.name == "Copper Valley" })
        assertEquals("Winter Letters", repository.topRated("tv").first().name)
        assertTrue("Crimson Ledger" in repository.nowPlaying().names())
        val onTheAir = repository.onTheAir().names()
        // The Understudy, which comingSoon lists below among shows premiering within 30 days, is
        // not yet on the air.
        assertTrue("The Orbital" in onTheAir && "The Understudy" !in onTheAir)
        // Coming soon: films opening in the Philippines, then shows premiering within 30 days.
        assertEquals(listOf("Iron Monsoon", "Thunder Paws", "Huling Sayaw sa Maynila", "The Understudy"), repository.comingSoon().names())
    }

    @Test
    fun becauseYouWatchedFollowsTheLatestContinueEntry() = runBlocking {
        // There is no row until a continue entry exists.
        assertNull(repository.becauseYouWatched())
        preferences.rememberContinue(saved(820001, "Harrow Lane"))
        // The heading names the newest continue title.
        val (heading, titles) = repository.becauseYouWatched()!!
        assertEquals("Because you watched Harrow Lane", heading)
        assertEquals(listOf("Seoul Signal", "The Orbital", "Moonlit Bakery"), titles.names().take(3))
        // The unreleased show stays out of the recommendations.
        assertFalse("The Understudy" in titles.names())
    }

    @Test
    fun kdramaAndTopPhilippinesRows() = runBlocking {
        assertEquals(listOf("Seoul Signal", "Moonlit Bakery", "Winter Letters"), repository.kdramaTitles().names())
        // The row has ten titles, strictly alternating film and show, starting with the top film.
        val top = repository.topPhilippines()
        assertEquals(10, top.size)
        assertEquals(List(5) { listOf("movie", "tv") }.flatten(), top.map { it.media })
        assertEquals(listOf("Milo and the Tide Machine", "The Orbital"), top.names().take(2))
    }

    @Test
    fun kidsModeKeepsOnlyKidSafeTitles() = runBlocking {
        // Switching to the kids profile turns on kids mode for every repository call after it.
        preferences.setActiveProfile(PreferencesRepository.KIDS_PROFILE_ID)
        assertTrue(repository.kidsMode())
        val kidSafe = setOf(
            "Paper Lanterns", "Milo and the Tide Machine", "Harbor of Small Giants", "Owl Street Detectives",
            "Starlight Courier", "Blade of the Quiet Shrine", "Pocket Familiar Academy", "Ramen Cosmos", "Clockwork Sprouts", "Captain Pebble",
        )
        // The R-rated cartoon Rooftop Radio fails the certification cap.
        assertEquals(
            listOf("Milo and the Tide Machine", "Paper Lanterns", "Harbor of Small Giants", "Owl Street Detectives"),
            repository.popular("movie").names(),
        )
        val rows = repository.trending("movie") + repository.popular("tv") + repository.topRated("movie") +
            repository.nowPlaying() + repository.onTheAir()
        // Every other row returns only titles from the kid-safe set, and the failure message lists
        // the names found.
        assertTrue(rows.names().toString(), rows.isNotEmpty() && kidSafe.containsAll(rows.names()))
        // The genre list shrinks to Animation and Family.
        assertEquals(listOf("Animation", "Family"), repository.genres("movie").map { it.name })
        // Kids heroes alternate films and shows, then the leftover shows follow.
        val heroes = repository.kidsHero()
        assertEquals(10, heroes.size)
        assertEquals(List(4) { listOf("movie", "tv") }.flatten() + listOf("tv", "tv"), heroes.map { it.media })
        // The kdrama, regional, coming-soon and anime rows are all empty in kids mode.
        assertTrue(repository.kdramaTitles().isEmpty() && repository.topPhilippines().isEmpty() && repository.comingSoon().isEmpty())
        assertTrue(repository.animeBrowseShelves().isEmpty())
        // Search gates by genre alone, so kids' films of any rating or date pass.
        val kidGenres = kidSafe + setOf("Thunder Paws", "Starlight Courier: The Movie", "Rooftop Radio")
        val search = repository.search("the").results.names()
        assertTrue(search.toString(), "Milo and the Tide Machine" in search && kidGenres.containsAll(search))
    }

    @Test
    fun pickHeroesPrefersReleasedBackdropsAndInterleaveAlternates() {
        val noBackdrop = title(1, backdrop = false)
        val unreleased = title(2, releasedOn = LocalDate.now().plusDays(3).toString())
        val withBackdrop = listOf(title(3), title(4))
        // pickHeroes takes released titles with backdrops first, up to the count, so a count of 1
        // gives title 3.
        assertEquals(listOf(title(3)), repository.pickHeroes(listOf(noBackdrop, unreleased) + withBackdrop, 1))
        // With no released title that has a backdrop, it falls back to the one without a backdrop
        // but still leaves out the unreleased one.
        assertEquals(listOf(noBackdrop), repository.pickHeroes(listOf(noBackdrop, unreleased), 5))
        // interleave alternates starting from the first list and appends the rest once the second
        // list runs out.
        assertEquals(listOf("a", "x", "b", "c"), repository.interleave(listOf("a", "b", "c"), listOf("x")))
    }

    @Test
    fun catalogBrowseShelvesComeInAFixedOrder() = runBlocking {
        assertEquals(
            listOf("Trending", "In theaters", "New this month", "Top rated", "Coming soon", "Action", "Comedy", "Horror"),
            repository.catalogBrowseShelves("movie").map { it.heading },
        )
        // Shows replace In theaters, New this month and Coming soon with Popular, On the air and
        // Kdrama, and use their own genres.
        val tv = repository.catalogBrowseShelves("tv")
        assertEquals(listOf("Trending", "Popular", "On the air", "Top rated", "Kdrama", "Comedy", "Crime", "Drama"), tv.map { it.heading })
        // The shelves for shows hold only shows, down to the last genre shelf.
        assertTrue(tv.last().titles.all { it.media == "tv" })
    }

    @Test
    fun genreCatalogShelvesAndDiscoverPaging() = runBlocking {
        // The result is destructured into heroes, shelves and the first popular page.
        val (heroes, shelves, popular) = repository.genreCatalogShelves("movie", CatalogGenre(28, "Action"))
        assertEquals(listOf("Top Action", "New Action", "Popular Action"), shelves.map { it.heading })
        assertEquals(listOf("The Ember Crown", "Crimson Ledger"), shelves[0].titles.names())
        // Newest first, without the unreleased Iron Monsoon.
        assertEquals(listOf("Crimson Ledger", "The Ember Crown"), shelves[1].titles.names())
        // Each hero comes from one of the first two shelves and takes that shelf's heading,
        // upper-cased, as its eyebrow.
        assertEquals(listOf("The Ember Crown" to "TOP ACTION", "Crimson Ledger" to "NEW ACTION"), heroes.map { it.title.name to it.eyebrow })
        assertEquals(listOf("The Ember Crown", "Crimson Ledger"), popular.results.names())
        val past = repository.discoverPage("movie", 28, 2)
        // Asking past the end returns the requested page number, the real total of 1 and no
        // results.
        assertEquals(listOf(2, 1), listOf(past.page, past.totalPages))
        assertTrue(past.results.isEmpty())
        val second = repository.popularPage("movie", 2)
        // Popular films span two pages.
        assertEquals(2, second.totalPages)
        assertEquals("The Deep Archive", second.results.first().name)
    }

    @Test
    fun animeShelvesAndPagesAreMatchedBackToTmdb() = runBlocking {
        val shelves = repository.animeBrowseShelves()
        // The shelves come from AniList, with each entry matched to a TMDB title.
        assertEquals(listOf("Trending", "This season", "Popular", "Movies"), shelves.map { it.heading })
        // Unmatched AniList entries drop out; the rest keep AniList's order.
        assertEquals(
            listOf("Blade of the Quiet Shrine", "Pocket Familiar Academy", "Starlight Courier: The Movie", "Starlight Courier", "Ramen Cosmos"),
            shelves[0].titles.names(),
        )
        // The Movies shelf yields a single TMDB film, while a show-format entry with a similar
        // name maps to a tv id.
        assertEquals(listOf(810014 to "movie"), shelves[3].titles.map { it.id to it.media })
        assertEquals(listOf(820007 to "tv"), shelves[0].titles.filter { it.name == "Starlight Courier" }.map { it.id to it.media })
        val first = repository.animePage(AnimeShelf.Trending, 1)
        // Trending spans two pages, and the second reports page 2 of 2.
        assertEquals(listOf(1, 2), listOf(first.page, first.totalPages))
        val last = repository.animePage(AnimeShelf.Trending, 2)
        assertEquals(listOf(2, 2), listOf(last.page, last.totalPages))
    }

    @Test
    fun searchPagesAndLeadsWithANamedPersonsFilmography() = runBlocking {
        // "Ellison" names actress Mara, not the sound designer Marek; her work comes first, by popularity.
        assertEquals(
            listOf("The Orbital", "The Ember Crown", "Iron Monsoon", "The Glass Orchard", "Harrow Lane", "Quiet Orbit", "The Understudy"),
            repository.search("Ellison").results.names(),
        )
        val first = repository.search("s")
        val second = repository.search("s", 2)
        // A one-letter query spans two pages, and page two shares no title with page one.
        assertEquals(listOf(2, 2), listOf(first.totalPages, second.page))
        assertTrue(second.results.isNotEmpty() && second.results.none { it in first.results })
    }

    @Test
    fun searchDropsUnplayableHits() = runBlocking {
        // The featurette and the undated sequel go; so does a film without a poster.
        assertEquals(listOf("The Ember Crown"), repository.search("Ember Crown").results.names())
        assertTrue(repository.search("Copper Valley").results.isEmpty())
        // Mara Ellison's adult film stays out of her filmography.
        assertFalse("Velvet Hours" in repository.search("Mara Ellison").results.names())
    }

    @Test
    fun detailsListSeasonsAndNextEpisodeCrossesIntoTheNextSeason() = runBlocking {
        val details = repository.details("tv", 820001)
        // Specials (season 0) are left out.
        assertEquals(listOf(1 to 10, 2 to 10, 3 to 8), details.seasons.map { it.number to it.episodeCount })
        // The label joins the season count with the runtime per episode.
        assertEquals("3 seasons · 52 min/ep", details.runtimeLabel)
        assertEquals("Oliver Grant", details.director)
        // The episode after season 1 episode 3 is episode 4 of the same season.
        val within = repository.nextEpisode(820001, 1, 3)!!
        assertEquals(Triple(1, 4, "Ashes on Elm"), Triple(within.season, within.episode, within.name))
        // After episode 10, the last of season 1's ten, it moves on to season 2 episode 1.
        val across = repository.nextEpisode(820001, 1, 10)!!
        assertEquals(listOf(2, 1), listOf(across.season, across.episode))
        // After the final episode of the final season there is no next episode.
        assertNull(repository.nextEpisode(820001, 3, 8))
    }

    @Test
    fun logoAndTrailerPicks() = runBlocking {
        // English PNG, wide, best vote, then the widest.
        assertTrue(repository.titleLogoUrl("movie", 810001)!!.endsWith("/w500/logo-810001-en-wide.png"))
        assertTrue(repository.titleLogoUrl("movie", 810006)!!.endsWith("/logo-810006-en-gold.png"))
        assertTrue(repository.titleLogoUrl("tv", 820002)!!.endsWith("/logo-820002-en.png"))
        // This show has no logo that qualifies, so the result is null.
        assertNull(repository.titleLogoUrl("tv", 820006))
        // "Official Trailer" wins over the later "Season 2 Official Trailer".
        assertEquals("iX2yU5iO8pA", repository.details("tv", 820002).trailerKey)
        // Not the later fan trailer, nor the Vimeo piece.
        assertEquals("hL3cY6uJ0fQ", repository.resolveTrailer(title(810001))!!.youtubeKey)
        // A teaser stands in when there is no trailer; no videos give no clip.
        assertEquals("zN2vB5nM8qW", repository.resolveTrailer(title(810019))!!.youtubeKey)
        // A title with no videos gives no clip.
        assertNull(repository.resolveTrailer(title(810016)))
    }

    @Test
    fun trailerCandidatePagesMixFilmsShowsAndAnime() = runBlocking {
        val page = repository.trailerCandidatePage(1)
        // The first ten are seven films then three shows, and the checks that follow require eight
        // shows in all, no duplicate media and id pair, and only released titles.
        assertEquals(List(7) { "movie" } + List(3) { "tv" }, page.take(10).map { it.media })
        assertEquals(8, page.count { it.media == "tv" })
        assertEquals(page.size, page.distinctBy { it.media to it.id }.size)
        assertTrue(page.all { it.isReleased })
        // Every fourth page adds three anime titles; here nothing else is left.
        assertEquals(setOf("Starlight Courier", "Ramen Cosmos", "Blade of the Quiet Shrine"), repository.trailerCandidatePage(4).names().toSet())
    }

    @Test
    fun watchlistEpisodeDropsListThisWeeksEpisodes() = runBlocking {
        preferences.toggleWatchlist(saved(820001, "Harrow Lane"))
        preferences.toggleWatchlist(saved(820002, "The Orbital"))
        preferences.toggleWatchlist(saved(810001, "The Ember Crown", media = "movie"))
        // Seoul Signal's newest episode is the one already being watched.
        preferences.rememberContinue(saved(820005, "Seoul Signal", episode = 5, progress = 0.5f))
        val drops = repository.watchlistEpisodeDrops().map { listOf(it.title.id, it.season, it.episode, it.episodeName, it.airDate) }
        // The air date is compared as today's ISO date string.
        assertEquals(listOf(listOf<Any>(820002, 2, 4, "Signal Loss", LocalDate.now().toString())), drops)
    }
}
