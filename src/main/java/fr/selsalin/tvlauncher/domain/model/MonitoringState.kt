/*
 * Lists six monitoring states as data objects without fields, so each state is one shared
 * instance.
 */
package fr.selsalin.tvlauncher.domain.model

sealed class MonitoringState {
    data object Unknown : MonitoringState()
    data object NotInstalled : MonitoringState()
    data object Running : MonitoringState()
    data object Paused : MonitoringState()
    data object WaitingUpdate : MonitoringState()
    data object PendingRestart : MonitoringState()
}
