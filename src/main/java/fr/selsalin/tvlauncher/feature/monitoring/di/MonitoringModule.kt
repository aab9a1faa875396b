/*
 * Registers the monitoring feature with Koin: one shared broadcast client and one repository, a
 * new use case on each injection, and a view model built from resolved dependencies.
 */
package fr.selsalin.tvlauncher.feature.monitoring.di

import fr.selsalin.tvlauncher.feature.monitoring.data.MonitoringBroadcastClient
import fr.selsalin.tvlauncher.feature.monitoring.data.MonitoringRepositoryImpl
import fr.selsalin.tvlauncher.feature.monitoring.domain.MonitoringRepository
import fr.selsalin.tvlauncher.feature.monitoring.domain.StartMonitoringUseCase
import fr.selsalin.tvlauncher.feature.monitoring.presentation.MonitoringViewModel
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.PermissionRepository

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val monitoringModule = module {
    // A single instance means start and stop reach the same receiver and isListening flag; get()
    // supplies the Context.
    single { MonitoringBroadcastClient(get()) }
    single<MonitoringRepository> { MonitoringRepositoryImpl(get(), get()) }
    factory { StartMonitoringUseCase(get()) }
    // The third argument is resolved explicitly as PermissionRepository, which this module does
    // not declare.
    viewModel { MonitoringViewModel(get(), get(), get<PermissionRepository>()) }
}
