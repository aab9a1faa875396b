package fr.selsalin.tvlauncher.presentation.navigation

import java.net.URLEncoder

/**
 * Type-safe navigation routes for the application.
 */
sealed class Routes(val route: String) {
    /**
     * Home/Launcher screen route.
     */
    data object Home : Routes("home")

    /**
     * File Explorer root route.
     */
    data object FileExplorer : Routes("file_explorer")

    /**
     * File Explorer directory route with path parameter.
     */
    data object FileExplorerDirectory : Routes("file_explorer/{path}") {
        fun createRoute(path: String): String {
            // Encoding turns "/" into "%2F", so a full path fits the single {path} segment. For
            // example, "/sdcard/a b.txt" becomes "%2Fsdcard%2Fa+b.txt", since spaces become "+".
            val encodedPath = URLEncoder.encode(path, "UTF-8")
            return "file_explorer/$encodedPath"
        }
    }

    /**
     * Text Editor route with file path parameter.
     */
    data object TextEditor : Routes("text_editor/{path}") {
        fun createRoute(path: String): String {
            val encodedPath = URLEncoder.encode(path, "UTF-8")
            return "text_editor/$encodedPath"
        }
    }

    /**
     * Storage permission screen route.
     */
    data object StoragePermission : Routes("storage_permission")
}
