/*
 * Maps status strings to enum constants by exact, case-sensitive comparison with each constant's
 * value.
 */
package fr.selsalin.tvlauncher.domain.model

enum class TvSlideStatus(val value: String) {
    FOREGROUND("FOREGROUND"),
    BACKGROUND("BACKGROUND"),
    SHOULD_PAUSE_MONITORING("SHOULD_PAUSE_MONITORING"),
    EXTINCTION("EXTINCTION"),
    WILL_UPDATE("WILL_UPDATE");

    companion object {
        /**
         * Returns null for null or any unmatched string, such as "foreground".
         */
        fun fromValue(value: String?): TvSlideStatus? =
            entries.firstOrNull { it.value == value }
    }
}
