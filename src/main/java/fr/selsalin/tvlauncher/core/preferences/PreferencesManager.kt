package fr.selsalin.tvlauncher.core.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Accès au DataStore Preferences du launcher, avec les clés de [PreferenceKeys].
 *
 * One instance per process: DataStore refuses two active stores on the same file.
 */
class PreferencesManager(context: Context) {

    private val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        produceFile = { context.preferencesDataStoreFile(STORE_NAME) },
    )

    suspend fun saveString(key: Preferences.Key<String>, value: String) {
        dataStore.edit { preferences -> preferences[key] = value }
    }

    /**
     * Emits the stored value, null while the key is absent, then every change.
     */
    fun observeString(key: Preferences.Key<String>): Flow<String?> =
        dataStore.data.map { preferences -> preferences[key] }

    private companion object {
        const val STORE_NAME = "tvlauncher"
    }
}
