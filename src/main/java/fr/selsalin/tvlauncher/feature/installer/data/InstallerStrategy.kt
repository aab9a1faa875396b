package fr.selsalin.tvlauncher.feature.installer.data

/**
 * Strategy interface for APK installation.
 *
 * Different implementations provide different installation methods:
 * - [SilentInstallStrategy]: Uses PackageInstaller API for silent installation
 * - [StandardInstallStrategy]: Uses implicit intent to launch Android package installer
 */
interface InstallerStrategy {
    /**
     * Installs the APK from the given file path.
     *
     * @param apkPath Absolute path to the APK file
     * @throws IllegalArgumentException If the APK file doesn't exist
     * @throws Exception If installation fails
     */
    suspend fun install(apkPath: String)
}
