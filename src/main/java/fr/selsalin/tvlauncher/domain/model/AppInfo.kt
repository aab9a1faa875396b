/*
 * Pairs an app's package name with its display label.
 */
package fr.selsalin.tvlauncher.domain.model

data class AppInfo(
    val packageName: String,
    val label: String
)
