/*
 * Checks the parsing rules that sign-in and Live TV use, without any UI: M3U text becomes entries,
 * get.php links become Xtream sources, account state survives a JSON round trip, and Catalog
 * accepts only ts and m3u8.
 */
package app.lordalix

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The playlist, account and list rules that sign-in and Live TV rest on. */
@RunWith(RobolectricTestRunner::class)
class PlaylistRulesTest {
    @Test fun m3uAttributesReachTheirEntryFields() {
        // The text starts with a byte-order mark and mixes single and double quotes; the header's
        // x-tvg-url becomes each entry's epgUrl, and #EXTGRP sets the group.
        val raw = "\uFEFF#EXTM3U x-tvg-url='http://g.example/guide.xml'\n" +
            "#EXTINF:-1 tvg-id=\"one.id\" tvg-name='One Name' tvg-logo=\"http://l.example/1.png\" tvg-chno=\"7\",One\n" +
            "#EXTGRP:Films\nhttp://s.example/1.ts\n" +
            "#EXTINF:-1,Two\nrelative/two.m3u8\n" +
            "Three,http://s.example/3.ts\n"
        val entries = PlaylistParser.parse(raw, "http://s.example/list.m3u")
        val one = entries[0]
        assertEquals(listOf("one.id", "One Name", "http://l.example/1.png", "7", "Films", "http://g.example/guide.xml"),
            listOf(one.epgId, one.epgName, one.artwork, one.channelNumber, one.group, one.epgUrl))
        // A relative stream path is resolved against the playlist's own URL.
        assertEquals("http://s.example/relative/two.m3u8", entries[1].url)
        // A bare name,url line with no #EXTINF still becomes an entry; with no tvg-chno its number
        // is "3", its place in the list.
        assertEquals("Three" to "3", entries[2].name to entries[2].channelNumber)
        // A media playlist of segments holds no channels, so it parses to an empty list.
        assertEquals(emptyList<Entry>(), PlaylistParser.parse("#EXTM3U\n#EXT-X-TARGETDURATION:10\nseg.ts\n"))
    }

    @Test fun getPhpLinksBecomeXtreamAccounts() {
        // The server is the URL up to get.php with its path kept, and the username is
        // percent-decoded from a%20b to "a b".
        val source = PlaylistAccounts.xtreamFromM3u("http://p.example:8080/sub/get.php?username=a%20b&password=c&type=m3u_plus", "P")!!
        assertEquals(Source("P", "xtream", "http://p.example:8080/sub", "a b", "c"), source)
        // Any file name other than get.php, or a missing password, gives null.
        assertNull(PlaylistAccounts.xtreamFromM3u("http://p.example/list.m3u?username=a&password=c", "P"))
        assertNull(PlaylistAccounts.xtreamFromM3u("http://p.example/get.php?username=a", "P"))
    }

    @Test fun accountStateKeepsEachField() {
        val state = PlaylistAccounts.State("Active", 1_900_000_000, 1_800_000_000)
        // The state must survive both a JSON object and its string form, including a null middle
        // field.
        assertEquals(state, PlaylistAccounts.State.from(JSONObject(state.json().toString())))
        val open = PlaylistAccounts.State("Active", null, 5)
        assertEquals(open, PlaylistAccounts.State.from(open.json()))
    }

    @Test fun catalogRefusesFormatsOutsideTsAndM3u8() {
        val source = Source("X", "xtream", "http://p.example/", "u", "p")
        // The trailing slash on the server is dropped when the live URL is built.
        assertEquals("http://p.example/live/u/p/5.m3u8", Catalog(source).liveUrl("5", "m3u8"))
        assertEquals(IllegalArgumentException::class.java, runCatching { Catalog(source, "mp4") }.exceptionOrNull()!!.javaClass)
    }
}
