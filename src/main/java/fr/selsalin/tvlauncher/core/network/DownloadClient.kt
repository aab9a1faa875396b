package fr.selsalin.tvlauncher.core.network

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Client HTTP dédié au téléchargement du Launcher.
 * - Timeouts plus longs (téléchargement gros fichier)
 * - followRedirects activé
 * - Certificate Pinning sur l'hôte de téléchargement (sécurité APK)
 */
class DownloadClient(
    private val okHttpClient: OkHttpClient
) {
    /**
     * Exécute une requête HTTP et retourne la Response.
     * Encapsule okHttpClient.newCall(request).execute()
     */
    @Throws(IOException::class)
    fun execute(request: Request): Response {
        // Blocks the calling thread until headers arrive or a timeout fires. The caller owns the
        // returned Response and must close it.
        return okHttpClient.newCall(request).execute()
    }

    companion object {

        private const val HOST = "download.launcher-host.example"
        private const val PIN = "sha256/se28tVKtPItLGnX2ciD92riT79bIDuphCYCtm6Y/qBA="

        /**
         * Construit le DownloadClient avec timeouts longs et certificate pinning.
         */
        fun build(): DownloadClient {
            // Pinning applies only to HOST. Connections to any other host, including redirect
            // targets, are not checked against PIN.
            val certificatePinner = CertificatePinner.Builder()
                .add(HOST, PIN)
                .build()

            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .callTimeout(0, TimeUnit.SECONDS)  // 0 = illimité
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .certificatePinner(certificatePinner)
                .build()

            return DownloadClient(okHttpClient = client)
        }
    }
}
