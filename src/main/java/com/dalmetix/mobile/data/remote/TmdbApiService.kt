package com.dalmetix.mobile.data.remote

import com.dalmetix.mobile.data.remote.dto.ConfigurationDto
import com.dalmetix.mobile.data.remote.dto.GenreListDto
import com.dalmetix.mobile.data.remote.dto.PagedResultsDto
import com.dalmetix.mobile.data.remote.dto.PersonCreditsDto
import com.dalmetix.mobile.data.remote.dto.SeasonDto
import com.dalmetix.mobile.data.remote.dto.TitleDetailsDto
import com.dalmetix.mobile.data.remote.dto.TitleImagesDto
import com.dalmetix.mobile.data.remote.dto.VideosDto
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * TMDB v3 endpoints. [TmdbClient] adds the api_key to every request. media is "movie" or "tv"
 * (trending also takes "all"). Null query arguments are left out of the request.
 */
interface TmdbApiService {

    /** Succeeds only with an accepted key, which is what key validation relies on. */
    @GET("configuration")
    suspend fun configuration(): ConfigurationDto

    @GET("trending/{media}/{window}")
    suspend fun trending(
        @Path("media") media: String,
        @Path("window") window: String = "day",
        @Query("region") region: String? = null,
    ): PagedResultsDto

    @GET("{media}/popular")
    suspend fun popular(@Path("media") media: String, @Query("page") page: Int = 1): PagedResultsDto

    @GET("{media}/top_rated")
    suspend fun topRated(@Path("media") media: String): PagedResultsDto

    @GET("movie/now_playing")
    suspend fun nowPlaying(): PagedResultsDto

    @GET("tv/on_the_air")
    suspend fun onTheAir(): PagedResultsDto

    @GET("movie/upcoming")
    suspend fun upcoming(@Query("region") region: String): PagedResultsDto

    @GET("genre/{media}/list")
    suspend fun genres(@Path("media") media: String): GenreListDto

    /**
     * genres is a TMDB with_genres value: ids joined with "|" (any) or "," (all). The
     * primary_release_date bounds apply to movies, the first_air_date bounds to shows. Dates are
     * ISO yyyy-MM-dd. watchMonetizationTypes takes monetization types such as
     * "flatrate|free|ads|rent|buy", which TMDB filters by in with_watch_monetization_types.
     */
    @GET("discover/{media}")
    suspend fun discover(
        @Path("media") media: String,
        @Query("page") page: Int = 1,
        @Query("with_genres") genres: String? = null,
        @Query("sort_by") sortBy: String? = null,
        @Query("vote_count.gte") voteCountGte: Int? = null,
        @Query("primary_release_date.gte") primaryReleaseDateGte: String? = null,
        @Query("primary_release_date.lte") primaryReleaseDateLte: String? = null,
        @Query("first_air_date.gte") firstAirDateGte: String? = null,
        @Query("first_air_date.lte") firstAirDateLte: String? = null,
        @Query("with_origin_country") originCountry: String? = null,
        @Query("with_original_language") originalLanguage: String? = null,
        @Query("with_companies") withCompanies: String? = null,
        @Query("include_adult") includeAdult: Boolean? = null,
        @Query("region") region: String? = null,
        @Query("watch_region") watchRegion: String? = null,
        @Query("with_watch_monetization_types") watchMonetizationTypes: String? = null,
        @Query("certification_country") certificationCountry: String? = null,
        @Query("certification.lte") certificationLte: String? = null,
    ): PagedResultsDto

    /** Multi-search: movie, tv and person rows in one list. */
    @GET("search/multi")
    suspend fun search(@Query("query") query: String, @Query("page") page: Int = 1): PagedResultsDto

    @GET("tv/{id}/season/{season}")
    suspend fun season(@Path("id") tvId: Int, @Path("season") seasonNumber: Int): SeasonDto

    /** The default appendToResponse fills every optional block [TitleDetailsDto] reads. */
    @GET("{media}/{id}")
    suspend fun details(
        @Path("media") media: String,
        @Path("id") id: Int,
        @Query("append_to_response") appendToResponse: String = "videos,credits,similar,external_ids",
    ): TitleDetailsDto

    @GET("{media}/{id}/images")
    suspend fun images(@Path("media") media: String, @Path("id") id: Int): TitleImagesDto

    @GET("{media}/{id}/videos")
    suspend fun videos(@Path("media") media: String, @Path("id") id: Int): VideosDto

    /** Combined credits, so each row carries its media type. */
    @GET("person/{id}/combined_credits")
    suspend fun personCredits(@Path("id") personId: Int): PersonCreditsDto

    @GET("movie/popular")
    suspend fun popularMovies(@Query("page") page: Int): PagedResultsDto

    @GET("tv/popular")
    suspend fun popularTv(@Query("page") page: Int): PagedResultsDto

    /** Japanese animated shows, most popular first. */
    @GET("discover/tv?with_genres=16&with_original_language=ja&sort_by=popularity.desc")
    suspend fun discoverAnime(@Query("page") page: Int): PagedResultsDto
}
