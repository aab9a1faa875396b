/*
 * Checks the CONFIGURE broadcast end to end, and the JSON parser's defaults. configure sends an
 * ordered broadcast and reads the result code the app's receiver leaves for the final receiver.
 * Accepted payloads give 0 and rejected ones give -1. The first test serves the download slowly
 * from a MockWebServer reached through routeDownloadsTo, so the home screen shows a progress
 * percentage before the download completes.
 */
package fr.selsalin.tvlauncher.feature.configuration

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import fr.selsalin.tvlauncher.LauncherTest
import fr.selsalin.tvlauncher.core.preferences.PreferenceKeys
import fr.selsalin.tvlauncher.core.preferences.PreferencesManager
import fr.selsalin.tvlauncher.feature.configuration.data.JsonConfigParser
import fr.selsalin.tvlauncher.feature.download.domain.DownloadRepository
import fr.selsalin.tvlauncher.feature.download.domain.DownloadState
import fr.selsalin.tvlauncher.feature.download.routeDownloadsTo
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ConfigurationTest : LauncherTest() {

    private fun configure(payload: String): Int {
        var code: Int? = null
        val result = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { code = resultCode }
        }
        // The initial result code is 1, so any 0 or -1 read back was set by the app's receiver.
        app.sendOrderedBroadcast(Intent("fr.selsalin.tvlauncher.CONFIGURE").putExtra("payload", payload), null, result, null, 1, null, null)
        // until runs the looper, which delivers the broadcast to both receivers.
        until { code != null }
        return code!!
    }

    @Test
    fun `a CONFIGURE broadcast is stored, shown on home and fetches TvSlide with progress`() {
        // 65536 bytes repeating 0 to 255, so the byte check below catches data out of order.
        val apk = ByteArray(64 * 1024) { it.toByte() }
        MockWebServer().use { server ->
            server.enqueue(MockResponse.Builder().body(Buffer().write(apk)).throttleBody(4096, 50, TimeUnit.MILLISECONDS).build())
            server.start()
            val requested = routeDownloadsTo(server)
            grantLauncherPermissions()
            makeDefaultHome()
            launch()
            awaitText("Chargement des applications…")

            // An empty payload and malformed JSON are both refused, and nothing is stored under
            // CONFIG_JSON.
            assertEquals(-1, configure(""))
            assertEquals(-1, configure("{channel"))
            assertNull(runBlocking { koin.get<PreferencesManager>().observeString(PreferenceKeys.Configuration.CONFIG_JSON).first() })

            assertEquals(0, configure("""{"channel":"beta","versionCode":42,"versionName":"4.2"}"""))
            awaitText("Canal : beta")
            awaitText("Version : 4.2 (42)")
            // The pattern matches only 1 to 99 percent, so it proves a partial progress was
            // displayed, not only the start or the end.
            await(SemanticsMatcher("download in progress") { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("Téléchargement de TvSlide : [1-9][0-9]? %").matches(it.text) } == true
            })
            until { runBlocking { koin.get<DownloadRepository>().observeDownloadState().first() } == DownloadState.Completed }
            // The single requested URL is built from the channel "beta", the version code 42 and
            // the device's first supported ABI.
            assertEquals(
                listOf("https://files.vendor.example/tvslide-tool/tvslide/beta/42/tvslide-${Build.SUPPORTED_ABIS[0]}-release.apk"),
                requested.map { it.toString() },
            )
            // The download lands in the cache directory as tvslide.apk, byte for byte.
            assertArrayEquals(apk, File(app.cacheDir, "tvslide.apk").readBytes())
        }
    }

    @Test
    fun `the JSON parser fills missing fields with defaults and refuses bad JSON`() {
        val parser = JsonConfigParser()
        val config = parser.parse("{}")
        // An empty object gives channel "release", version code -1 and version name "Latest". A
        // non-object such as "[" throws IllegalArgumentException.
        assertEquals(Triple("release", -1, "Latest"), Triple(config.channel, config.versionCode, config.versionName))
        assertThrows(IllegalArgumentException::class.java) { parser.parse("[") }
    }
}
