/*
 * Callbacks a list editor calls on its owner; the groups flag selects groups or channels, and
 * setHidden reports its result through done rather than returning it.
 */
package app.lordalix

interface ListEditorHost {
    data class Item(val key: String, val name: String)

    fun t(english: String): String
    fun items(groups: Boolean): List<Item>
    fun favorites(groups: Boolean): Set<String>
    fun hidden(groups: Boolean): Set<String>
    fun setFavorite(groups: Boolean, key: String, on: Boolean): Boolean
    fun setHidden(groups: Boolean, key: String, hide: Boolean, done: (Boolean) -> Unit)
    fun saveOrder(groups: Boolean, keys: List<String>)
    fun subtitle(groups: Boolean): String
}
