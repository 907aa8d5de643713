package androidx.datastore.preferences.core

/** The key factories under the names the app's stores use. */
object PreferencesKeys {
    fun stringKey(name: String): Preferences.Key<String> = stringPreferencesKey(name)

    fun intKey(name: String): Preferences.Key<Int> = intPreferencesKey(name)

    fun floatKey(name: String): Preferences.Key<Float> = floatPreferencesKey(name)
}
