package com.melvitra.swing

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/**
 * Entry point.
 */
class MainActivity : ComponentActivity() {
    /**
     * Edge-to-edge is enabled before setContent, so the first composition is already laid out
     * behind the system bars.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { MainApp() }
    }
}
