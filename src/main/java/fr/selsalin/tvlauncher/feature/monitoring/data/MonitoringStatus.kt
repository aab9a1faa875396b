/*
 * Lists the four monitoring states that broadcast status strings map onto.
 */
package fr.selsalin.tvlauncher.feature.monitoring.data

/**
 * Monitoring status data.
 */

enum class MonitoringStatus {
    FOREGROUND,
    BACKGROUND,
    SHOULD_PAUSE_MONITORING,
    EXTINCTION
}
