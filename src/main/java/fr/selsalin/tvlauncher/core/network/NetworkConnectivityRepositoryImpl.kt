/*
 * Tracks whether the device has a network that reports both the internet and validated
 * capabilities, using Android's ConnectivityManager. observeConnectivity wraps a registered
 * network callback in a flow that first emits the current state and then one Boolean per callback
 * event. When the collector stops, the callback is unregistered. isConnected queries the active
 * network once. waitForConnection combines the two: it returns at once if already connected,
 * otherwise it collects the flow until the first true.
 */
package fr.selsalin.tvlauncher.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import fr.selsalin.tvlauncher.core.logger.logger

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

class NetworkConnectivityRepositoryImpl(
    private val context: Context
) : NetworkConnectivityRepository {

    private val log = logger()

    /**
     * The service lookup and cast run on first access, not at construction.
     */
    private val connectivityManager: ConnectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Each collector registers its own callback. distinctUntilChanged drops repeats, so a true
     * from the initial check followed by a true from onAvailable reaches the collector once.
     */
    override fun observeConnectivity(): Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                log.debug("[Connectivity] Network available: $network")
                // Capabilities are queried again here, and null capabilities give false.
                val connected = hasInternetCapability(network)
                log.debug("[Connectivity] Internet capability: $connected")
                trySend(connected)
            }

            override fun onLost(network: Network) {
                log.debug("[Connectivity] Network lost: $network")
                // Another validated network may still be up; it raises no event of its own.
                val active = connectivityManager.activeNetwork
                // Sends false when there is no active network or when the active network is still
                // the one being lost.
                trySend(active != null && active != network && hasInternetCapability(active))
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                // Uses the capabilities delivered with the event instead of querying the manager
                // again.
                val connected = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                log.debug("[Connectivity] Capabilities changed: internet=$connected")
                trySend(connected)
            }
        }

        // Only networks with both capabilities match this request, so the callbacks above fire
        // only for such networks.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()

        // The callback is registered before the initial check, so a change occurring after the
        // check still produces a callback event.
        connectivityManager.registerNetworkCallback(request, callback)

        // Initial state
        trySend(isConnected())

        // Suspends until collection ends, then unregisters the callback so it does not outlive the
        // flow.
        awaitClose {
            log.debug("[Connectivity] Unregistering network callback")
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }.distinctUntilChanged()

    override suspend fun isConnected(): Boolean {
        return try {
            // With no active network the result is false, and capabilities are not checked.
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            hasInternetCapability(activeNetwork)
        } catch (e: Exception) {
            log.warning("[Connectivity] Error checking connection", e)
            false
        }
    }

    override suspend fun waitForConnection() {
        try {
            log.info("[Connectivity] Waiting for internet connection...")

            // If already connected, return immediately
            if (isConnected()) {
                log.info("[Connectivity] Already connected to internet")
                return
            }

            // Otherwise, wait for connection
            observeConnectivity()
                .filter { isConnected ->
                    log.debug("[Connectivity] Connection state: $isConnected")
                    isConnected
                }
                .first()

            // Reached only after first() receives true; first() then cancels collection, which
            // runs awaitClose and unregisters the callback.
            log.info("[Connectivity] Internet connection established!")
        } catch (e: Exception) {
            log.error("[Connectivity] Error while waiting for connection", e)
            // Rethrown after logging, so cancellation of the waiting coroutine still reaches the
            // caller.
            throw e
        }
    }

    /**
     * Both internet and validated must be present; null capabilities or an exception give false.
     */
    private fun hasInternetCapability(network: Network): Boolean {
        return try {
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            capabilities?.let {
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } ?: false
        } catch (e: Exception) {
            log.warning("[Connectivity] Error checking network capabilities", e)
            false
        }
    }
}
