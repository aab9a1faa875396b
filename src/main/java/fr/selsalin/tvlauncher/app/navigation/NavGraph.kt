package fr.selsalin.tvlauncher.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import fr.selsalin.tvlauncher.feature.defaultlauncher.presentation.DefaultLauncherScreen
import fr.selsalin.tvlauncher.feature.home.presentation.HomeScreen
import fr.selsalin.tvlauncher.feature.launcherpermissions.presentation.LauncherPermissionsScreen
import fr.selsalin.tvlauncher.feature.splash.presentation.SplashScreen
import fr.selsalin.tvlauncher.feature.tvslidepermissions.presentation.TvSlidePermissionsScreen

/**
 * Graphe de navigation unique du launcher TV (routes en chaînes de texte).
 *
 * Routes enregistrées :
 * - [SplashScreen] (`"splash"`)        → écran d'entrée.
 * - [LauncherPermissionsScreen] (`"permissions"`) → écran des permissions du launcher.
 * - [DefaultLauncherScreen] (`"default_launcher"`) → écran « définir comme TV Launcher par défaut ».
 * - [HomeScreen] (`"home"`)            → launcher principal.
 * - [TvSlidePermissionsScreen] (`"tvslide_permissions"`) → écran des permissions TVSlide.
 *
 * @param navController Contrôleur de navigation transmis au `NavHost`.
 * @param startDestination Route de départ - `"splash"` par défaut.
 */
@Composable
fun TvLauncherNavGraph(
    navController: NavHostController,
    startDestination: String = NavRoutes.SPLASH,
) {
    // startDestination must be one of the routes registered below; any other string has no
    // matching destination.
    NavHost(
        navController = navController,
        startDestination = startDestination,
    ) {
        // ── Splash ────────────────────────────────────────────────────
        composable(route = NavRoutes.SPLASH) {
            // `remember(navController)` stabilise l'instance de lambda pour le contrat de stabilité Compose.
            val onNavigateToPermissions = remember(navController) {
                { navController.navigate(NavRoutes.PERMISSIONS) { popUpTo(NavRoutes.SPLASH) { inclusive = false } } }
            }
            // Splash stays below the permissions and default-launcher screens (inclusive = false);
            // those screens pop themselves before returning to splash.
            val onNavigateToDefaultLauncher = remember(navController) {
                { navController.navigate(NavRoutes.DEFAULT_LAUNCHER) { popUpTo(NavRoutes.SPLASH) { inclusive = false } } }
            }
            // Only the home route removes splash (inclusive = true), so Back from home never lands
            // on splash.
            val onNavigateToHome = remember(navController) {
                { navController.navigate(NavRoutes.HOME) { popUpTo(NavRoutes.SPLASH) { inclusive = true } } }
            }
            SplashScreen(
                onNavigateToPermissions = onNavigateToPermissions,
                onNavigateToDefaultLauncher = onNavigateToDefaultLauncher,
                onNavigateToHome = onNavigateToHome,
            )
        }

        // ── Launcher Permissions ──────────────────────────────────────
        composable(route = NavRoutes.PERMISSIONS) {
            // Removes this screen and the splash below it before re-entering splash, so the stack
            // holds a single splash, which home's inclusive pop removes.
            val onNavigateToSplash = remember(navController) {
                { navController.navigate(NavRoutes.SPLASH) { popUpTo(NavRoutes.SPLASH) { inclusive = true } } }
            }
            LauncherPermissionsScreen(
                onNavigateToSplash = onNavigateToSplash,
            )
        }

        // ── Default Launcher ──────────────────────────────────────────
        composable(route = NavRoutes.DEFAULT_LAUNCHER) {
            // Same pattern as permissions: this screen and the splash below it are removed before
            // splash is shown again.
            val onNavigateToSplash = remember(navController) {
                { navController.navigate(NavRoutes.SPLASH) { popUpTo(NavRoutes.SPLASH) { inclusive = true } } }
            }
            DefaultLauncherScreen(
                onNavigateToSplash = onNavigateToSplash,
            )
        }

        // ── Home ──────────────────────────────────────────────────────
        composable(route = NavRoutes.HOME) {
            // No popUpTo here, so home stays beneath; popBackStack in the TVSlide permissions
            // route returns to it.
            val onNavigateToTvSlidePermissions = remember(navController) {
                { navController.navigate(NavRoutes.TVSLIDE_PERMISSIONS) }
            }
            HomeScreen(
                onNavigateToTvSlidePermissions = onNavigateToTvSlidePermissions,
            )
        }

        // ── TVSlide Permissions ───────────────────────────────────────
        composable(route = NavRoutes.TVSLIDE_PERMISSIONS) {
            // popBackStack returns false and does nothing when no entry is left to pop; the result
            // is ignored.
            val onBack: () -> Unit = remember(navController) {
                { navController.popBackStack() }
            }
            TvSlidePermissionsScreen(
                onBackClick = onBack,
            )
        }
    }
}
