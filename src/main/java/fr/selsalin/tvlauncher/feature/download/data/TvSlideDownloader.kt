/*
 * Downloads an APK into the app cache and publishes its progress as a DownloadState flow that is
 * also stored in preferences, so the state survives restarts. startDownload builds the URL from
 * the current configuration and the device architecture, then runs download in its own IO job.
 * download streams the response body to the file through a counting source that throttles progress
 * updates. Each full state change goes through updateState, which publishes it and hands it to
 * persistState. restorePersistedState runs once at construction and loads the stored value unless
 * a download has already changed the state.
 */
package fr.selsalin.tvlauncher.feature.download.data

import android.content.Context
import android.os.SystemClock
import fr.selsalin.tvlauncher.core.environment.Environment
import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.core.network.DownloadClient
import fr.selsalin.tvlauncher.core.preferences.DownloadStatus
import fr.selsalin.tvlauncher.core.preferences.PreferenceKeys
import fr.selsalin.tvlauncher.core.preferences.PreferencesManager
import fr.selsalin.tvlauncher.core.preferences.StateStore
import fr.selsalin.tvlauncher.feature.configuration.domain.ConfigurationRepository
import fr.selsalin.tvlauncher.feature.download.domain.DownloadRepository
import fr.selsalin.tvlauncher.feature.download.domain.DownloadState
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import okhttp3.Request
import okio.buffer
import okio.sink

class TvSlideDownloader(
    private val context: Context,
    private val environment: Environment,
    private val configurationRepository: ConfigurationRepository,
    private val downloadClient: DownloadClient,
    private val preferencesManager: PreferencesManager,
) : DownloadRepository {

    companion object {
        private const val BASE = "https://files.vendor.example/tvslide-tool/tvslide"
        private const val APK = "tvslide.apk"
        private const val FPS = 2 // max ~2 updates/sec
    }

    /**
     * Holds only the latest download job; startDownload cancels the previous one before replacing
     * it, and cancelDownload joins it.
     */
    private var job: Job? = null
    /**
     * Serialises preference writes from persistState, whose coroutines otherwise run concurrently
     * on the IO pool.
     */
    private val persistLock = Mutex()
    private val log = logger()

    private val _state = MutableStateFlow<DownloadState>(DownloadState.NotStarted)

    init {
        restorePersistedState()
    }

    override fun observeDownloadState(): Flow<DownloadState> = _state.asStateFlow()

    override suspend fun startDownload() {
        // Only a running download makes this a no-op; Completed and Error states let a new
        // download start and overwrite the same file.
        if (_state.value is DownloadState.InProgress) {
            return
        }

        // Only the current configuration value is read; a missing one throws to the caller before
        // any job starts.
        val config = configurationRepository.observeConfiguration().first()
            ?: throw IllegalStateException("No configuration")

        // With channel stable, versionCode 42 and architecture arm64, the path after BASE is
        // /stable/42/tvslide-arm64-release.apk.
        val url = "$BASE/${config.channel}/${config.versionCode}/tvslide-${environment.architecture}-release.apk"
        val dest = getDownloadPath()

        job?.cancel()
        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                download(url, dest)
            } catch (e: Exception) {
                // A partial file would pass isDownloaded(), so it goes with a failure or a cancel.
                File(dest).delete()
                // Cancellation is rethrown so the job ends as cancelled, leaving the state to
                // cancelDownload rather than reporting an Error.
                if (e is CancellationException) throw e
                log.error("Download failed: $url", e)
                updateState(DownloadState.Error(e))
            }
        }
    }

    override suspend fun isDownloaded(): Boolean {
        val file = File(getDownloadPath())
        // Only existence and a non-zero length are checked, not the size the server announced.
        return file.exists() && file.length() > 0
    }

    override suspend fun cancelDownload() {
        // Joined, so the stopped download can no longer set its own state after this one.
        job?.cancelAndJoin()
        // Runs even when no job exists, so it also clears a restored Completed state, and persists
        // NotStarted.
        updateState(DownloadState.NotStarted)
    }

    /**
     * Every download writes the same fixed name in the cache dir, so a new one replaces the
     * previous APK.
     */
    override fun getDownloadPath(): String = File(context.cacheDir, APK).absolutePath

    private suspend fun download(url: String, dest: String) = withContext(Dispatchers.IO) {
        log.info("⇣  $url → $dest")

        // A Completed state may be restored while the file is gone (cache cleared): fetch it again.
        if (_state.value is DownloadState.InProgress) {
            log.warning("Download already in progress, skipping new request")
            return@withContext
        }

        // Set before the request, so progress reads 0 of 0 until the response arrives; this is
        // also persisted as IN_PROGRESS.
        updateState(DownloadState.InProgress(0, 0))

        // Asking for identity encoding keeps the bytes counted below comparable with the body's
        // contentLength.
        val req = Request.Builder().header("Accept-Encoding", "identity").url(url).build()
        downloadClient.execute(req).use { resp ->
            if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")

            // This is -1 when the server gives no length; downloaded then never equals total, so
            // only the throttled updates fire and no final progress is persisted.
            val total = resp.body.contentLength()
            val file = File(dest).apply { parentFile?.mkdirs() }

            val sink = file.sink().buffer()
            var lastUpdate = 0L

            // With FPS 2 the interval is 500 ms: after a publish at 900 ms, a read at 1200 ms is
            // dropped and one at 1400 ms is published. The read that reaches total is always
            // published and persisted; other progress only updates the flow, not preferences.
            fun report(downloaded: Long) {
                val now = SystemClock.uptimeMillis()
                val minInterval = 1000L / FPS
                if (now - lastUpdate >= minInterval || downloaded == total) {
                    _state.value = DownloadState.InProgress(downloaded, total)
                    lastUpdate = now

                    if (downloaded == total) {
                        persistState(DownloadState.InProgress(downloaded, total))
                    }
                }
            }

            resp.body.source().use { src ->
                var done = 0L
                // Counts bytes as writeAll pulls them from the network source, before they reach
                // the file.
                val progressSrc = object : okio.ForwardingSource(src) {
                    override fun read(sink: okio.Buffer, byteCount: Long): Long {
                        // The blocking copy stops at the next read once the download is cancelled.
                        ensureActive()
                        val n = super.read(sink, byteCount)
                        if (n != -1L) {
                            done += n
                            report(done)
                        }
                        return n
                    }
                }
                // use closes (and so flushes) the file on a failed read too.
                sink.use { it.writeAll(progressSrc) }
            }

            log.info("✓ Download finished")
            // Reached only after the whole body was written and the file closed; a failure before
            // this leaves the state to startDownload's catch.
            updateState(DownloadState.Completed)
        }
    }

    private fun updateState(newState: DownloadState) {
        _state.value = newState
        persistState(newState)
    }

    /**
     * Failures are only logged, and the in-memory state is unaffected; byte counts and error
     * causes are not stored, only the status.
     */
    private fun persistState(state: DownloadState) {
        // Started in the caller's thread and saved under a fair lock, so states are stored in the
        // order they were set.
        CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                val downloadStatus = mapToDownloadStatus(state)
                val serializedState = StateStore.encodeDownloadStatus(downloadStatus)
                persistLock.withLock {
                    preferencesManager.saveString(
                        PreferenceKeys.Download.STATE,
                        serializedState,
                    )
                }
                log.debug("Persisted download state: $downloadStatus")
            } catch (e: Exception) {
                log.warning("Failed to persist download state", e)
            }
        }
    }

    private fun restorePersistedState() {
        // Runs on its own IO scope, so construction does not wait; until it finishes the state
        // stays NotStarted, and a read or decode failure is only logged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val serializedState = preferencesManager.observeString(PreferenceKeys.Download.STATE).first()
                val downloadStatus = StateStore.decodeDownloadStatus(serializedState)
                val state = mapFromDownloadStatus(downloadStatus)
                // A download started meanwhile keeps its live state.
                _state.compareAndSet(DownloadState.NotStarted, state)
                log.debug("Restored download state: $downloadStatus -> $state")
            } catch (e: Exception) {
                log.warning("Failed to restore download state", e)
            }
        }
    }

    private fun mapToDownloadStatus(state: DownloadState): DownloadStatus = when (state) {
        is DownloadState.NotStarted -> DownloadStatus.NOT_STARTED
        is DownloadState.InProgress -> DownloadStatus.IN_PROGRESS
        is DownloadState.Completed -> DownloadStatus.COMPLETED
        is DownloadState.Error -> DownloadStatus.ERROR
    }

    private fun mapFromDownloadStatus(status: DownloadStatus): DownloadState = when (status) {
        DownloadStatus.NOT_STARTED -> DownloadState.NotStarted
        // Neither a running download nor an error cause survives a restart, so both come back as
        // NotStarted; only COMPLETED is restored unchanged.
        DownloadStatus.IN_PROGRESS -> DownloadState.NotStarted
        DownloadStatus.COMPLETED -> DownloadState.Completed
        DownloadStatus.ERROR -> DownloadState.NotStarted
    }
}
