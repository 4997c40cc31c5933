package ru.belvodex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import kotlinx.coroutines.runBlocking

import ru.belvodex.app.ui.AppNav
import ru.belvodex.app.ui.theme.BelvodexTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = AppContainer(applicationContext)
        // The session's getters read a cache that load() fills, so it runs before the first frame.
        runBlocking { container.session.load() }
        setContent {
            BelvodexTheme {
                // Screens outside HomeScaffold take the palette's background and text colours too.
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { AppNav(container) }
            }
        }
    }
}
