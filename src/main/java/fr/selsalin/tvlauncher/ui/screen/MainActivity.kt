package fr.selsalin.tvlauncher.ui.screen

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.navigation.compose.rememberNavController
import fr.selsalin.tvlauncher.app.navigation.TvLauncherNavGraph
import fr.selsalin.tvlauncher.design.theme.TvLauncherTheme

/**
 * Activité unique du launcher (MAIN/LAUNCHER et HOME) : affiche le graphe de navigation dans le
 * thème TV Launcher, en commençant par le splash.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TvLauncherTheme {
                // The Surface gives every screen the theme's background and content colour.
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    TvLauncherNavGraph(navController = rememberNavController())
                }
            }
        }
    }
}
