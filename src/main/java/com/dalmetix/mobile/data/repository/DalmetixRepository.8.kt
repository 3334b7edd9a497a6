package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.Episode
import com.dalmetix.mobile.data.model.NextUp
import com.dalmetix.mobile.data.remote.TmdbApiService
import com.dalmetix.mobile.data.remote.TmdbConfig
import com.dalmetix.mobile.data.remote.dto.PersonCreditsDto
import com.dalmetix.mobile.data.remote.dto.TitleDto

class DalmetixRepository(
    private val api: TmdbApiService,
    private val personDepartments: Set<String>,
    private val notableCrewJobs: Set<String>,
) {
    suspend fun episodes(id: Int, season: Int): List<Episode> = api.season(id, season).episodes.map {
        Episode(it.episodeNumber, it.seasonNumber, it.name ?: "Episode ${it.episodeNumber}", it.overview ?: "", TmdbConfig.stillUrl(it.stillPath), it.runtime)
    }

    suspend fun nextEpisode(titleId: Int, season: Int, episode: Int): NextUp? {
        // Failed lookups become empty lists, so errors end in null rather than throwing. Season
        // numbers 0 and below are skipped.
        val seasons = runCatching { details("tv", titleId).seasons }
            .getOrDefault(emptyList())
            .filter { it.number > 0 }
            .sortedBy { it.number }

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
        return (credits.filmography())
            .asSequence()
            .filter { it.isPlayableSearchHit() }
            .sortedByDescending { it.popularity }
            .take(40)
            .toList()
    }

    private fun pickSearchPerson(query: String, hits: List<TitleDto>): TitleDto? {
        val candidates = hits.filter { it.isNamedPerson() }
        if (candidates.isEmpty()) return null
        val query_matched = candidates.firstOrNull { it.matchesSearchName(query) }
        if (query_matched != null) return query_matched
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
}
