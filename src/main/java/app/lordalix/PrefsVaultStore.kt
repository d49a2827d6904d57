/*
 * Backs VaultStore with SharedPreferences and writes synchronously with commit, so a failed write
 * or delete surfaces as IOException rather than failing silently.
 */
package app.lordalix

import android.content.SharedPreferences
import java.io.IOException

internal class PrefsVaultStore(private val prefs: SharedPreferences) : VaultStore {
	override fun read(name: String): String? = prefs.getString(name, null)
	@Throws(IOException::class)
	override fun write(name: String, value: String) {
		if (!prefs.edit().putString(name, value).commit())
			throw IOException("Secure storage could not be saved")
	}
	@Throws(IOException::class)
	override fun delete(name: String) {
		if (!prefs.edit().remove(name).commit())
			throw IOException("Secure storage could not be updated")
	}
	/**
	 * Returns every key in the preferences, not only the vault ones.
	 */
	override fun names() = prefs.all.keys.toSet()
}
