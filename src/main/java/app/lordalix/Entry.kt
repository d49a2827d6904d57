/*
 * Plain value record for one listed item, where only id, name and group are required and
 * categoryOrder defaults to Int.MAX_VALUE.
 */
package app.lordalix

data class Entry(
    val id: String,
    val name: String,
    val group: String,
    val url: String = "",
    val series: Boolean = false,
    val channelNumber: String = "",
    val categoryOrder: Int = Int.MAX_VALUE,
    val artwork: String = "",
    val mimeType: String = "",
    val epgId: String = "",
    val epgName: String = "",
    val epgUrl: String = "",
)
