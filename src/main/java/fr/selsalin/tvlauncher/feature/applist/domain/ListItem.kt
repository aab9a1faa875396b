/*
 * Models the entries of the app list as a closed set: installed apps keyed by their package name,
 * and one settings entry.
 */
package fr.selsalin.tvlauncher.feature.applist.domain

import androidx.compose.ui.graphics.ImageBitmap

sealed class ListItem {
    abstract val id: String
    abstract val label: String
    abstract val icon: ImageBitmap?

    data class App(
        val packageName: String,
        override val label: String,
        override val icon: ImageBitmap?
    ) : ListItem() {
        override val id: String = packageName
    }

    data class Settings(
        override val label: String,
        override val icon: ImageBitmap?
    ) : ListItem() {
        /**
         * This id is fixed, so every Settings instance shares one key.
         */
        override val id: String = "settings"
    }
}
