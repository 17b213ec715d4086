/*
 * Reads, writes and watches boolean switches under each key's string in the default
 * SharedPreferences. Reads and writes answer at once, and observe turns later changes of one key
 * into a stream.
 */
package com.evdarix.lib.mlkc.dependencies.stores

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import io.reactivex.Observable

/** The switches kept in the app's default SharedPreferences, where preference screens write. */
class KCSharedPreferencesManager(context: Context) : PreferencesManager {

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    override fun getSync(key: PreferencesManager.KEY, default: Boolean): Boolean =
        prefs.getBoolean(key.key, default)

    override fun set(key: PreferencesManager.KEY, value: Boolean) {
        // apply updates the in-memory map at once and writes the disk later, so an immediate
        // getSync already sees the new value.
        prefs.edit().putBoolean(key.key, value).apply()
    }

    override fun observe(key: PreferencesManager.KEY, default: Boolean): Observable<Boolean> =
        Observable.create { emitter ->
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, changedKey ->
                if (changedKey == key.key) emitter.onNext(sharedPreferences.getBoolean(key.key, default))
            }
            // SharedPreferences holds its listeners weakly: the subscription keeps this one alive.
            prefs.registerOnSharedPreferenceChangeListener(listener)
            // Disposing the subscription unregisters the listener, so no more emissions reach a
            // finished emitter.
            emitter.setCancellable { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
            // The current value is emitted after registering, so a change made between reading and
            // registering is not lost. Example: a subscriber first gets false, then true when the
            // screen switches the key on.
            emitter.onNext(getSync(key, default))
        }
}
