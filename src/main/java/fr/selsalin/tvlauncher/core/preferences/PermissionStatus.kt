/*
 * Permission states, kept under PreferenceKeys.Permissions.STATE as StateStore-encoded strings.
 */
package fr.selsalin.tvlauncher.core.preferences

import kotlinx.serialization.Serializable

@Serializable
enum class PermissionStatus { NOT_STARTED, IN_PROGRESS, COMPLETED, ERROR }
