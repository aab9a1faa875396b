/*
 * Tests the TvSlide download against a MockWebServer: what the repository reports, what is
 * persisted and what is left in the cache. routeDownloadsTo, also used by the configuration test,
 * replaces Koin's DownloadClient with one whose interceptor records each requested URL and sends
 * the same path to the mock server. Most tests save a configuration through
 * ConfigurationRepository first. Several build a new TvSlideDownloader to stand for the app after
 * a restart, which reads back what was persisted earlier.
 */
package fr.selsalin.tvlauncher.feature.download

import fr.selsalin.tvlauncher.LauncherTest
import fr.selsalin.tvlauncher.core.network.DownloadClient
import fr.selsalin.tvlauncher.core.preferences.DownloadStatus
import fr.selsalin.tvlauncher.core.preferences.PreferenceKeys
import fr.selsalin.tvlauncher.core.preferences.PreferencesManager
import fr.selsalin.tvlauncher.core.preferences.StateStore
import fr.selsalin.tvlauncher.feature.configuration.domain.ConfigurationRepository
import fr.selsalin.tvlauncher.feature.configuration.domain.LauncherConfig
import fr.selsalin.tvlauncher.feature.download.data.TvSlideDownloader
import fr.selsalin.tvlauncher.feature.download.domain.DownloadRepository
import fr.selsalin.tvlauncher.feature.download.domain.DownloadState
import fr.selsalin.tvlauncher.feature.download.domain.StartDownloadUseCase
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.SocketEffect
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module

/** Sends the downloader's requests, path kept, to [server]; returns the URLs the code asked for. */
internal fun routeDownloadsTo(server: MockWebServer): List<HttpUrl> {
    // The interceptor runs on OkHttp's threads while the test reads the list, hence a thread-safe
    // list.
    val requested = CopyOnWriteArrayList<HttpUrl>()
    val client = OkHttpClient.Builder().addInterceptor { chain ->
        requested += chain.request().url
        // Only the encoded path is kept. Scheme, host and query are replaced by the mock server's.
        chain.proceed(chain.request().newBuilder().url(server.url(chain.request().url.encodedPath)).build())
    }.build()
    // Each test calls this before launching or starting a download, so the downloader resolves
    // this client from Koin.
    loadKoinModules(module { single { DownloadClient(client) } })
    return requested
}

class TvSlideDownloadTest : LauncherTest() {

    private val apk get() = File(app.cacheDir, "tvslide.apk")
    private val downloads get() = koin.get<DownloadRepository>()
    private fun DownloadRepository.state() = runBlocking { observeDownloadState().first() }

    private fun configure() = runBlocking { koin.get<ConfigurationRepository>().save(LauncherConfig("beta", 42, "4.2")) }

    private fun persisted() = runBlocking {
        // Reads the raw persisted status string and decodes it into a DownloadStatus.
        StateStore.decodeDownloadStatus(koin.get<PreferencesManager>().observeString(PreferenceKeys.Download.STATE).first())
    }

    @Test
    fun `a download the server refuses ends in error, shown on home`() {
        MockWebServer().use { server ->
            // The startup check and the configuration observer may each try once.
            repeat(2) { server.enqueue(MockResponse.Builder().code(404).build()) }
            server.start()
            routeDownloadsTo(server)
            configure()
            grantLauncherPermissions()
            makeDefaultHome()
            launch()

            awaitText("Échec du téléchargement", substring = true)
            // The error must appear both in the repository's live state and in the persisted
            // status.
            until { downloads.state() is DownloadState.Error && persisted() == DownloadStatus.ERROR }
        }
    }

    @Test
    fun `a download cut midway ends in error with no file left`() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse.Builder().body(Buffer().write(ByteArray(64 * 1024)))
                .onResponseBody(SocketEffect.CloseSocket()).build())
            server.start()
            routeDownloadsTo(server)
            configure()
            runBlocking { downloads.startDownload() }
            until { downloads.state() is DownloadState.Error }
            // The partial file is not left in the cache after the failure.
            assertFalse(apk.exists())
        }
    }

    @Test
    fun `a download cancelled midway stops there, stays NotStarted and leaves no file`() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse.Builder().body(Buffer().write(ByteArray(64 * 1024)))
                .throttleBody(4 * 1024, 100, TimeUnit.MILLISECONDS).build())
            server.start()
            routeDownloadsTo(server)
            configure()
            runBlocking { downloads.startDownload() }
            // Waits for the first bytes, so the cancel interrupts a running download.
            until { (downloads.state() as? DownloadState.InProgress)?.bytesRead ?: 0 > 0 }

            runBlocking { downloads.cancelDownload() }
            Thread.sleep(2_000) // the whole body has been sent by now
            // A cancel goes back to NotStarted rather than Error, and the partial file is gone.
            assertEquals(DownloadState.NotStarted, downloads.state())
            assertFalse(apk.exists())
        }
    }

    @Test
    fun `a completed download whose file is gone is fetched again`() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse.Builder().body(Buffer().write(ByteArray(1024))).build())
            server.start()
            routeDownloadsTo(server)
            // COMPLETED is persisted while no APK file exists.
            save(PreferenceKeys.Download.STATE, StateStore.encodeDownloadStatus(DownloadStatus.COMPLETED))
            val restarted = TvSlideDownloader(app, koin.get(), koin.get(), koin.get(), koin.get())
            // The new downloader restores Completed from the saved status alone.
            until { restarted.state() == DownloadState.Completed }

            configure()
            // The use case returns true: it starts again because the file is missing, even though
            // the state says Completed.
            assertTrue(runBlocking { StartDownloadUseCase(restarted, koin.get())() })
            // The 1024-byte body is written in full.
            until { apk.length() == 1024L }
        }
    }

    @Test
    fun `no download starts without a configuration or once the APK is there`() {
        MockWebServer().use { server ->
            server.start()
            routeDownloadsTo(server)
            val startDownload = koin.get<StartDownloadUseCase>()
            // Without a configuration, nothing starts and the result is false.
            assertFalse(runBlocking { startDownload() })

            configure()
            // Even a one-byte file counts as an APK already present, so the use case again returns
            // false.
            apk.writeBytes(byteArrayOf(1))
            assertFalse(runBlocking { startDownload() })
        }
    }

    @Test
    fun `progress is the truncated percent of a known size`() {
        // 512 of 2048 bytes is 25 percent. An unknown size of -1 gives 0.
        assertEquals(25, DownloadState.InProgress(512, 2048).progressPercent)
        assertEquals(0, DownloadState.InProgress(512, -1).progressPercent)
    }

    @Test
    fun `after a restart only a completed download is restored`() {
        fun restart() = TvSlideDownloader(app, koin.get(), koin.get(), koin.get(), koin.get())

        save(PreferenceKeys.Download.STATE, StateStore.encodeDownloadStatus(DownloadStatus.COMPLETED))
        val completed = restart()
        until { completed.state() == DownloadState.Completed }
        for (status in listOf(DownloadStatus.IN_PROGRESS, DownloadStatus.ERROR)) {
            save(PreferenceKeys.Download.STATE, StateStore.encodeDownloadStatus(status))
            val state = restart()
            // withTimeoutOrNull returns null when no state other than NotStarted arrives within
            // 500 ms. Both IN_PROGRESS and ERROR therefore come back as NotStarted after a
            // restart.
            assertNull(runBlocking { withTimeoutOrNull(500) { state.observeDownloadState().first { it != DownloadState.NotStarted } } })
        }
    }
}
