/*
 * Hosts the Compose UI: the activity draws edge to edge and places AppRoot inside the app theme
 * and a full-screen Scaffold.
 */
package com.alnevex.sync

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.alnevex.sync.ui.AppRoot
import com.alnevex.sync.ui.theme.AlnevexTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The Scaffold's innerPadding is applied to the Surface so AppRoot stays clear of the
        // system bars that edge-to-edge drawing overlaps.
        setContent { AlnevexTheme { Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding -> Surface(modifier = Modifier.padding(innerPadding)) { AppRoot() } } } }
    }
}
