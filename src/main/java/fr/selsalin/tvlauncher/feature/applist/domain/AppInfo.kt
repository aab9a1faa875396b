package fr.selsalin.tvlauncher.feature.applist.domain

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Représentation minimale d'une application installée.
 *
 * [icon] est fournie directement sous forme d'[ImageBitmap].
 */
data class AppInfo(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap,
)
