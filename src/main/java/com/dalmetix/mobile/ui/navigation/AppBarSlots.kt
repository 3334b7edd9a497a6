package com.dalmetix.mobile.ui.navigation

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.dalmetix.mobile.R
import com.dalmetix.mobile.ui.theme.Background

/**
 * Composable slots of the app's top bars and the tab rail's header.
 */
internal object AppBarSlots {

    /** Material Search icon. */
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = "Search") }

    /** DalmeTix wordmark, 28dp high. */
    val wordmarkSmall: @Composable () -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.dalmetix_wordmark),
            contentDescription = "DalmeTix",
            modifier = Modifier.height(28.dp),
            contentScale = ContentScale.Fit
        )
    }

    /** DalmeTix wordmark, 32dp high and full width. */
    val wordmarkLarge: @Composable () -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.dalmetix_wordmark),
            contentDescription = "DalmeTix",
            modifier = Modifier
                .height(32.dp)
                .fillMaxWidth(),
            contentScale = ContentScale.Fit
        )
    }

    /** Top App Bar showing the large wordmark. */
    @OptIn(ExperimentalMaterial3Api::class)
    val wordmarkTopBar: @Composable () -> Unit = {
        val colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Background
        )
        TopAppBar(
            title = wordmarkLarge,
            colors = colors
        )
    }

    /** Material ArrowBack icon. */
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }

    /** Empty composable – used as a no-op slot. */
    val emptyLambda: @Composable () -> Unit = {}
}
