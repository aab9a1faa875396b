/*
 * Serializable launcher config; fields missing from the input take their defaults, and
 * configuredAt is stamped when the object is built.
 */
package fr.selsalin.tvlauncher.feature.configuration.domain

import kotlinx.serialization.Serializable

@Serializable
data class LauncherConfig(
    val channel: String = "release",
    val versionCode: Int = -1,
    val versionName: String = "Latest",
    val configuredAt: Long = System.currentTimeMillis()
)
