/*
 * Builds the launcher's root screen: a fixed Sidebar on the left, a NavHost content area beside
 * it, and the exit PIN, next-launcher picker and default-launcher dialogs declared after them in
 * one Box. Dialog visibility and exit signals are read from LauncherHomeViewModel. LaunchedEffect
 * blocks handle the one-shot exit signals by clearing them in the view model, then closing the
 * activity. Sidebar clicks drive the NavController, and the file explorer and text editor routes
 * carry a URL-encoded path argument that is decoded on arrival. On first composition the monitors
 * are initialized and the default-launcher prompt check runs.
 */
package fr.selsalin.tvlauncher.presentation.navigation

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavHostController
import androidx.navigation.navArgument
import fr.selsalin.tvlauncher.core.navigation.SettingsNavigator
import fr.selsalin.tvlauncher.core.tvslide.MonitoringManager
import fr.selsalin.tvlauncher.core.util.DefaultLauncherHelper
import fr.selsalin.tvlauncher.core.util.LauncherSwitcher
import fr.selsalin.tvlauncher.core.util.StoragePermissionHelper
import fr.selsalin.tvlauncher.presentation.components.DefaultLauncherDialog
import fr.selsalin.tvlauncher.presentation.components.ExitLauncherPickerDialog
import fr.selsalin.tvlauncher.presentation.components.ExitPinDialog
import fr.selsalin.tvlauncher.presentation.components.Sidebar
import fr.selsalin.tvlauncher.presentation.fileexplorer.FileExplorerScreen
import fr.selsalin.tvlauncher.presentation.fileexplorer.StoragePermissionScreen
import fr.selsalin.tvlauncher.presentation.home.DefaultLauncherDialogState
import fr.selsalin.tvlauncher.presentation.home.ExitDialogState
import fr.selsalin.tvlauncher.presentation.home.ExitLauncherPickerState
import fr.selsalin.tvlauncher.presentation.home.LauncherHomeViewModel
import fr.selsalin.tvlauncher.presentation.texteditor.TextEditorScreen
import java.net.URLDecoder
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Navigateur principal de l'application.
 * 
 * Architecture :
 * - Sidebar fixe à gauche (modulaire, navigation uniquement)
 * - Zone de contenu qui change selon la destination
 */
@Composable
fun AppNavHost(
    viewModel: LauncherHomeViewModel = koinViewModel(),
    navController: NavHostController = rememberNavController(),
    storagePermissionHelper: StoragePermissionHelper = koinInject(),
    settingsNavigator: SettingsNavigator = koinInject(),
    defaultLauncherHelper: DefaultLauncherHelper = koinInject(),
    launcherSwitcher: LauncherSwitcher = koinInject(),
    monitoringManager: MonitoringManager = koinInject(),
    modifier: Modifier = Modifier
) {
    // Each collected state triggers recomposition when it changes, so the dialogs below appear and
    // disappear purely from view model state.
    val exitDialogState by viewModel.exitDialogState.collectAsState()
    val defaultLauncherDialogState by viewModel.defaultLauncherDialogState.collectAsState()
    val exitLauncherPickerState by viewModel.exitLauncherPickerState.collectAsState()
    // Holds a launcher to switch to, or null when no switch is pending; the LaunchedEffect below
    // only acts on a non-null value.
    val launchAndExitLauncher by viewModel.launchAndExitEvent.collectAsState()
    val directExitEvent by viewModel.directExitEvent.collectAsState()
    // The safe cast gives null when the composition context is not an Activity, in which case the
    // exit effects still clear their events but close nothing.
    val activity = LocalContext.current as? Activity

    // Observer le signal de sortie directe
    LaunchedEffect(directExitEvent) {
        // The effect restarts whenever the flag changes; clearing it first means the restart
        // caused by the reset sees false and does nothing, so finishAffinity runs once per signal.
        if (directExitEvent) {
            viewModel.clearDirectExitEvent()
            // finishAffinity closes this activity and the activities below it in the task that
            // share its affinity.
            activity?.finishAffinity()
        }
    }

    // Observer le signal de lancer l'autre lanceur puis fermer
    LaunchedEffect(launchAndExitLauncher) {
        launchAndExitLauncher?.let { launcher ->
            viewModel.clearLaunchAndExitEvent()
            launcherSwitcher.launchLauncher(launcher)
            // Runs right after the other launcher is started, so that launcher takes over once
            // this task closes.
            activity?.finishAffinity()
        }
    }

    // Launcher pour la dialogue de définition du lanceur par défaut
    val defaultLauncherActivityResultLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { result ->
            viewModel.onDefaultLauncherResult()
        }
    )

    // Initialiser les moniteurs et vérifier le lanceur par défaut au démarrage
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs on first composition only, not on recomposition; it runs
        // again only if AppNavHost leaves and re-enters composition.
        monitoringManager.initialize()
        // The activity result callback above ignores the result code and always calls
        // onDefaultLauncherResult, whether the user chose a default or cancelled.
        viewModel.checkAndShowDefaultLauncherPrompt()
    }

    // Bloquer le bouton retour dans l'écran d'accueil principal
    BackHandler(
        enabled = true,
        onBack = {
            // Ne rien faire
        }
    )

    // Dialogs are declared after the Row inside the same Box, so they are composed over the
    // sidebar and content area.
    Box(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
        ) {
        // ===============================================
        // Sidebar - Zone fixe, modulaire
        // ===============================================
        Sidebar(
            onSettingsClick = {
                settingsNavigator.openSettings()
            },
            onSdCardClick = {
                if (storagePermissionHelper.hasStoragePermission()) {
                    // The permission is checked on every click, so the explorer opens directly as
                    // soon as access exists; launchSingleTop avoids stacking a second copy when
                    // that route is already on top.
                    navController.navigate(Routes.FileExplorer.route) {
                        launchSingleTop = true
                    }
                } else {
                    // Without permission the user goes through the permission screen, which
                    // replaces itself with the explorer once access is granted.
                    navController.navigate(Routes.StoragePermission.route) {
                        launchSingleTop = true
                    }
                }
            },
            onQuitClick = {
                viewModel.showExitDialog()
            },
            onHomeClick = {
                // Retour à l'écran d'accueil
                navController.navigate(Routes.Home.route) {
                    // Pops everything down to and including Home, then pushes a fresh Home; for
                    // example a stack of Home, FileExplorer, TextEditor becomes just Home.
                    popUpTo(Routes.Home.route) { inclusive = true }
                }
            }
        )
        
        // ===============================================
        // Zone de contenu - Change selon la destination
        // ===============================================
        NavHost(
            navController = navController,
            startDestination = Routes.Home.route,
            modifier = Modifier.weight(1f)
        ) {
            // The Home destination draws nothing, so on the start screen only the Sidebar carries
            // content.
            composable(Routes.Home.route) {
            }
            
            // ===============================================
            // Vérification permission storage
            // ===============================================
            composable(Routes.StoragePermission.route) {
                // Back from this screen pops it and returns to whatever was below, normally Home.
                StoragePermissionScreen(
                    onPermissionGranted = {
                        navController.navigate(Routes.FileExplorer.route) {
                            // Removing the permission screen means Back from the explorer skips it
                            // and goes straight to the previous destination.
                            popUpTo(Routes.StoragePermission.route) { inclusive = true }
                        }
                    },
                    onBack = {
                        navController.popBackStack()
                    }
                )
            }
            
            // ===============================================
            // Explorateur de fichiers
            // ===============================================
            composable(Routes.FileExplorer.route) {
                // Each folder or text file opened pushes a new destination, so Back walks through
                // the history of opened items one step at a time.
                FileExplorerScreen(
                    onNavigateToSystemFolder = { folderPath ->
                        navController.navigate(Routes.FileExplorerDirectory.createRoute(folderPath))
                    },
                    onOpenTextFile = { filePath ->
                        navController.navigate(Routes.TextEditor.createRoute(filePath))
                    },
                    onBack = {
                        navController.popBackStack()
                    }
                )
            }
            
            // ===============================================
            // Dossier spécifique
            // ===============================================
            composable(
                route = Routes.FileExplorerDirectory.route,
                arguments = listOf(
                    navArgument("path") { type = NavType.StringType }
                )
            ) { backStackEntry ->
                val encodedPath = backStackEntry.arguments?.getString("path") ?: ""
                // The argument arrives URL-encoded; for example %2Fsdcard%2FMovies decodes to
                // /sdcard/Movies. A missing argument falls back to an empty string, which is
                // decoded and passed on unchanged.
                val path = URLDecoder.decode(encodedPath, "UTF-8")
                // Same callbacks as the root explorer, but starting at the decoded folder instead
                // of the default location.
                FileExplorerScreen(
                    initialPath = path,
                    onNavigateToSystemFolder = { folderPath ->
                        navController.navigate(Routes.FileExplorerDirectory.createRoute(folderPath))
                    },
                    onOpenTextFile = { filePath ->
                        navController.navigate(Routes.TextEditor.createRoute(filePath))
                    },
                    onBack = {
                        navController.popBackStack()
                    }
                )
            }
            
            // ===============================================
            // Éditeur de texte
            // ===============================================
            composable(
                route = Routes.TextEditor.route,
                arguments = listOf(
                    navArgument("path") { type = NavType.StringType }
                )
            ) { backStackEntry ->
                val encodedPath = backStackEntry.arguments?.getString("path") ?: ""
                // Decoded the same way as the folder route, so a file path containing slashes
                // survives being placed in the route.
                val path = URLDecoder.decode(encodedPath, "UTF-8")
                TextEditorScreen(
                    filePath = path,
                    onBack = {
                        navController.popBackStack()
                    }
                )
            }
        }
        }

        // Dialog de confirmation avec code PIN pour quitter
        if (exitDialogState != ExitDialogState.Hidden) {
            // Shown for any state other than Hidden; the Error state keeps the dialog open and
            // only switches it into its error display.
            ExitPinDialog(
                isError = exitDialogState == ExitDialogState.Error,
                onDismiss = { viewModel.hideExitDialog() },
                onCodeEntered = { code -> viewModel.validateExitCode(code) },
                onClearError = { viewModel.clearExitError() },
            )
        }

        // Dialog de picker du lanceur suivant
        if (exitLauncherPickerState != ExitLauncherPickerState.Hidden) {
            // Receives the whole state so the picker can render whatever non-Hidden variant the
            // view model provides.
            ExitLauncherPickerDialog(
                state = exitLauncherPickerState,
                onLauncherSelected = { launcher -> viewModel.onLauncherSelected(launcher) },
                onDismiss = { viewModel.hideExitLauncherPicker() }
            )
        }

        // Dialog de confirmation pour définir le lanceur par défaut
        if (defaultLauncherDialogState == DefaultLauncherDialogState.Visible) {
            // Confirm launches the system intent only when the helper returns one; if it returns
            // null, confirming does nothing and this code leaves the dialog visible.
            DefaultLauncherDialog(
                onConfirm = {
                    defaultLauncherHelper.createSetDefaultLauncherIntent()?.let { intent ->
                        defaultLauncherActivityResultLauncher.launch(intent)
                    }
                },
                onDismiss = { viewModel.hideDefaultLauncherDialog() }
            )
        }
    }
}
