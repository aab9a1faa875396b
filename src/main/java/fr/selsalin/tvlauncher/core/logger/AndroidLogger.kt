/*
 * Forwards each Logger level to the matching android.util.Log call under one fixed tag, so the
 * priority seen in logcat matches the method called.
 */
package fr.selsalin.tvlauncher.core.logger

import android.util.Log

/**
 * Implémentation Android du Logger utilisant android.util.Log
 * Convertit les appels abstraits en appels Android.Log
 */
class AndroidLogger(private val tag: String) : Logger {

    /**
     * Every level uses the same branch: a null throwable picks the two-argument Log overload,
     * otherwise the three-argument one, which appends the stack trace.
     */
    override fun debug(message: String, throwable: Throwable?) {
        if (throwable != null) {
            Log.d(tag, message, throwable)
        } else {
            Log.d(tag, message)
        }
    }

    override fun info(message: String, throwable: Throwable?) {
        if (throwable != null) {
            Log.i(tag, message, throwable)
        } else {
            Log.i(tag, message)
        }
    }

    override fun warning(message: String, throwable: Throwable?) {
        if (throwable != null) {
            Log.w(tag, message, throwable)
        } else {
            Log.w(tag, message)
        }
    }

    override fun error(message: String, throwable: Throwable?) {
        if (throwable != null) {
            Log.e(tag, message, throwable)
        } else {
            Log.e(tag, message)
        }
    }
}
