package fr.selsalin.tvlauncher.feature.home.di

import org.koin.dsl.module

/**
 * Koin module for Home feature dependencies.
 *
 * Currently declares no definitions.
 */
val homeModule = module {
}
