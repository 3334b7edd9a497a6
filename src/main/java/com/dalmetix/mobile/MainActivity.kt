/*
 * Starts the app's Compose UI: phones are held in portrait while tablets may rotate, edge-to-edge
 * drawing is attempted, and DalmetixApp becomes the activity's whole content.
 */
package com.dalmetix.mobile

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.dalmetix.mobile.ui.adaptive.isTabletDevice
import com.dalmetix.mobile.ui.navigation.DalmetixApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FULL_USER allows all four orientations but still honours the user's rotation-lock
        // setting.
        requestedOrientation = if (isTabletDevice) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        runCatching {
            // Failures while enabling edge-to-edge are ignored.
            enableEdgeToEdge()
        }
        setContent {
            DalmetixApp()
        }
    }
}
