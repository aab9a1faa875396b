package fr.selsalin.tvlauncher.core.environment

/**
 * Environment detection interface: the privileges the launcher runs with and the device's ABI.
 * The strategy factories pick their installation, permission and home strategies from it.
 */
interface Environment {
    /** `true` when this app is the device owner. */
    val isDeviceOwner: Boolean

    /** `true` when `su` is available. */
    val isRoot: Boolean

    /** The device's primary ABI, e.g. `arm64-v8a`. */
    val architecture: String
}
