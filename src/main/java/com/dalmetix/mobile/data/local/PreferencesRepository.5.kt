package com.dalmetix.mobile.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import com.dalmetix.mobile.data.model.SavedTitle
import kotlin.math.abs

private val Context.dataStore by preferencesDataStore(name = "dalmetix_prefs")

class PreferencesRepository(private val context: Context) {
    @Volatile private var cachedCaptionSource: String? = null
    @Volatile private var cachedCaptionOsHint: String = ""

    suspend fun captionOsHint(): String {
        // Loading the caption source also refreshes the cached OS hint.
        captionSource()
        return cachedCaptionOsHint
    }

    @Volatile private var cachedCaptionOsTitleKey: String = ""

    suspend fun captionOsTitleKey(): String {
        captionSource()
        return cachedCaptionOsTitleKey
    }

    suspend fun saveCaptionChoice(source: String, hint: String = cachedCaptionOsHint, titleKey: String = cachedCaptionOsTitleKey) {
        val normalized = normalizeCaptionSource(source)
        cachedCaptionSource = normalized
        // A blank hint or title key keeps the cached value. Only the source is written to the
        // store.
        if (hint.isNotBlank()) cachedCaptionOsHint = hint
        if (titleKey.isNotBlank()) cachedCaptionOsTitleKey = titleKey
        context.dataStore.edit { it[captionSourceKey] = normalized }
    }

    suspend fun rememberContinue(item: SavedTitle) {
        context.dataStore.edit { prefs ->
            val state = normalize(prefs)
            val shelf = shelfId(state)
            val existing = state.shelves[shelf]?.continueWatching?.map(::toModel).orEmpty().firstOrNull {
                it.media == item.media && it.id == item.id
            }
            // Keep the earlier progress when the same episode is saved again without progress.
            val preserveProgress = when {
                existing == null -> item
                existing.season == item.season && existing.episode == item.episode -> if (item.progress > 0f) item else if (existing.progress > 0f) item.copy(progress = existing.progress) else item
                else -> item
            }
            val items = (listOf(preserveProgress) + (state.shelves[shelf]?.continueWatching?.map(::toModel).orEmpty().filterNot { it.media == item.media && it.id == item.id }))
            // The newest entry goes first, any older entry for the same media and id is removed,
            // and entries past 20 are dropped.
            val updated = state.shelves + (shelf to (state.shelves[shelf] ?: ProfileShelfDto()).copy(continueWatching = items.take(20).map(::toDto)))
            persistNormalized(prefs, state.copy(shelves = updated))
        }
    }

    suspend fun updateContinueProgress(media: String, id: Int, season: Int, episode: Int, progress: Float) {
        // Progress is clamped to 0..0.97, so 0.99 is stored as 0.97. Anything under 0.002 is
        // dropped before the store is opened, so a zero report never overwrites saved progress.
        val normalizedProgress = progress.coerceIn(0f, 0.97f)
        if (normalizedProgress < 0.002f) return
        context.dataStore.edit { prefs ->
            val state = normalize(prefs)
            val shelf = shelfId(state)
            val current = state.shelves[shelf]?.continueWatching?.map(::toModel).orEmpty()
            val existing = current.firstOrNull { it.media == media && it.id == id }
                ?: return@edit

            // Ignore progress that moves backwards by more than a small margin.
            if (normalizedProgress < existing.progress - 0.02f) return@edit

            // Skip the write when the same episode moved less than 0.005, so frequent ticks do not
            // rewrite the store. With 0.50 stored, 0.49 is written and 0.47 is ignored.
            if (abs(existing.progress - normalizedProgress) < 0.005f && existing.season == season && existing.episode == episode) return@edit
            val updatedItem = existing.copy(season = season, episode = episode, progress = normalizedProgress)
            // The updated entry moves to the front, and the list stays capped at 20.
            val updatedContinue = listOf(updatedItem) + current.filterNot { it.media == media && it.id == id }
            val shelfState = (state.shelves[shelf] ?: ProfileShelfDto()).copy(continueWatching = updatedContinue.take(20).map(::toDto))
            persistNormalized(prefs, state.copy(shelves = state.shelves + (shelf to shelfState)))
        }
    }
}
