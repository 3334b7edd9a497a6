/*
 * Holds the state of the API key setup screen: onKeyChange stores the typed text and clears any
 * error, while save trims the key, checks its length, stores it through the repository's
 * preferences and then asks the repository to validate it. The screen observes every change
 * through uiState, and onDone runs only after validation succeeds.
 */
package com.dalmetix.mobile.ui.screens.setup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalmetix.mobile.data.repository.DalmetixRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SetupViewModel(
    private val repository: DalmetixRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(SetupUiState())
    val uiState: StateFlow<SetupUiState> = _uiState.asStateFlow()

    fun onKeyChange(value: String) {
        _uiState.value = _uiState.value.copy(key = value, error = null)
    }

    fun save(onDone: () -> Unit) {
        viewModelScope.launch {
            val key = _uiState.value.key.trim()
            // Keys shorter than 16 characters after trimming, such as a 15-character paste, fail
            // here without touching the repository or setting saving.
            if (key.length < 16) {
                _uiState.value = _uiState.value.copy(error = "Enter a valid TMDB v3 API key")
                return@launch
            }
            // Clearing error here removes a message left over from an earlier failed attempt.
            _uiState.value = _uiState.value.copy(saving = true, error = null)
            // Persist first, then validate against TMDB.
            repository.preferences.saveApiKey(key)
            val ok = repository.validateKey()
            if (ok) {
                // saving stays true on success, so the loading state remains while onDone runs.
                onDone()
            } else {
                _uiState.value = _uiState.value.copy(
                    saving = false,
                    error = "TMDB rejected that key. Check it and try again.",
                )
            }
        }
    }

    companion object {
        /**
         * Passes the repository to the constructor, which the default ViewModel factory cannot do.
         */
        fun factory(repository: DalmetixRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { SetupViewModel(repository) }
        }
    }
}
