/*
 * Wires the download feature into Koin; the use case and view model get a new instance on each
 * lookup.
 */
package fr.selsalin.tvlauncher.feature.download.di

import fr.selsalin.tvlauncher.feature.download.data.TvSlideDownloader
import fr.selsalin.tvlauncher.feature.download.domain.DownloadRepository
import fr.selsalin.tvlauncher.feature.download.domain.StartDownloadUseCase
import fr.selsalin.tvlauncher.feature.download.presentation.DownloadViewModel

import org.koin.core.module.Module
import org.koin.dsl.module

val downloadModule: Module = module {
    // One TvSlideDownloader instance backs every DownloadRepository lookup, so all consumers share
    // that one object.
    single<DownloadRepository> {
        TvSlideDownloader(get(), get(), get(), get(), get())
    }
    factory { StartDownloadUseCase(get(), get()) }
    factory { DownloadViewModel(get(), get(), get()) }
}
