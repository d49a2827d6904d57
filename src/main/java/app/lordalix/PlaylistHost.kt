/*
 * Contract for listing, adding, saving, selecting and deleting Sources, plus messages and portal
 * access. account and problem return null unless an implementation overrides them.
 */
package app.lordalix

interface PlaylistHost {
    data class Item(val source: Source, val kind: String, val active: Boolean, val local: Boolean)

    val back: (() -> Unit)?
    fun t(english: String): String
    fun toast(message: String)
    fun deviceCode(): String
    fun portalUrl(): String
    fun connectPortal()
    fun items(): List<Item>
    fun refresh()
    fun select(source: Source)
    fun delete(source: Source)
    fun nextName(): String
    fun addM3u(url: String, name: String)
    fun add(server: String, username: String, password: String, name: String)
    fun save(old: Source, updated: Source, done: (String?) -> Unit)
    fun account(source: Source): PlaylistAccounts.State? = null
    fun problem(): PlaylistAccounts.Problem? = null
}
