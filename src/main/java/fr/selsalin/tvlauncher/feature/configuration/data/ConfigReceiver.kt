/*
 * Receives the configuration broadcast, checks its action and payload, then parses the payload and
 * passes it to the configure use case off the main thread. The broadcast result code reports the
 * outcome: 0 on success, and -1 on a missing payload, a parse error or a failed result.
 */
package fr.selsalin.tvlauncher.feature.configuration.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.configuration.domain.ConfigureLauncherUseCase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ConfigReceiver : BroadcastReceiver(), KoinComponent {
    private val logger = logger()
    private val configureLauncherUseCase: ConfigureLauncherUseCase by inject()
    private val jsonConfigParser: JsonConfigParser by inject()

    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        logger.info("Configuration broadcast received: ${intent.action}")

        // Any other action returns without setting a result code.
        if (intent.action != "fr.selsalin.tvlauncher.CONFIGURE") {
            logger.debug("Ignoring non-configuration broadcast: ${intent.action}")
            return
        }

        val payload = intent.getStringExtra("payload")
        // Null and empty payloads are rejected synchronously, before goAsync, so no pending result
        // is left open.
        if (payload.isNullOrEmpty()) {
            logger.error("No payload found in configuration broadcast")
            resultCode = -1

            return
        }

        logger.debug("Processing configuration payload: $payload")

        // Keep the broadcast alive while the configuration is applied in the background
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Parsing first means malformed JSON throws IllegalArgumentException and reaches
                // the catch below before the use case runs; the parsed values are used only in the
                // success log.
                val config = jsonConfigParser.parse(payload)
                val result = configureLauncherUseCase(payload)

                if (result.isSuccess) {
                    logger.info(
                        "Config applied \u2013 channel=${config.channel}, " +
                                "versionCode=${config.versionCode}, " +
                                "versionName=${config.versionName}",
                    )
                    pendingResult.resultCode = 0
                } else {
                    logger.error("Configuration failed", result.exceptionOrNull())
                    pendingResult.resultCode = -1
                }
            } catch (e: Exception) {
                logger.error("Configuration failed", e)
                pendingResult.resultCode = -1
            } finally {
                // Finishing in finally releases the broadcast even when parsing or the use case
                // throws.
                pendingResult.finish()
            }
        }
    }
}
