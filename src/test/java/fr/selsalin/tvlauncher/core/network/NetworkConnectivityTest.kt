/*
 * Checks that the connectivity flow reports a loss only when the active network is lost. Losing
 * some other network adds no value to what was collected.
 */
package fr.selsalin.tvlauncher.core.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import fr.selsalin.tvlauncher.LauncherTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

class NetworkConnectivityTest : LauncherTest() {

    @Test
    fun `losing one network while the active one stays validated keeps connectivity`() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // INTERNET and VALIDATED are set on the active network before collecting starts, so the
        // first value collected is true.
        val validated = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        val seen = mutableListOf<Boolean>()
        // The Unconfined dispatcher runs the collector on this thread straight away, so seen is
        // filled before each assertion without advancing the looper.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        scope.launch { NetworkConnectivityRepositoryImpl(app).observeConnectivity().collect { seen += it } }

        val callbacks = shadowOf(connectivity).networkCallbacks
        // Network 99 is not the active network, so seen stays [true].
        callbacks.forEach { it.onLost(ShadowNetwork.newInstance(99)) }
        assertEquals(listOf(true), seen)
        // Losing the active network appends false.
        callbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        assertEquals(listOf(true, false), seen)
        scope.cancel()
    }
}
