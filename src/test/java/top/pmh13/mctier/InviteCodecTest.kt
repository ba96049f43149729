/*
 * Checks that LobbyInviteCodec.parse recovers the same LobbyInviteData from a link embedded in
 * chat text and from the formatted text in either language. The full invite's name contains a
 * space, '&', '=' and '?', and its server URL carries a query string, so escaping is exercised.
 * The bare invite leaves both optional fields null. Text lacking a name or a password must parse
 * to null.
 */
package top.pmh13.mctier

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import top.pmh13.mctier.network.LobbyInviteCodec
import top.pmh13.mctier.network.LobbyInviteData

class InviteCodecTest {
    @Test
    fun linkAndTextBothParseBack() {
        val full = LobbyInviteData("我的 大厅&=?", "pass1234", "tcp://1.2.3.4:11010", "wss://s.example/x?a=b&c")
        val bare = LobbyInviteData("name1234", "pass1234", null, null)
        for (d in listOf(full, bare)) {
            assertEquals(d, LobbyInviteCodec.parse("join me: ${LobbyInviteCodec.buildLink(d)} now"))
            assertEquals(d, LobbyInviteCodec.parse(LobbyInviteCodec.formatText(d, english = true)))
            assertEquals(d, LobbyInviteCodec.parse(LobbyInviteCodec.formatText(d, english = false)))
        }
    }

    @Test
    fun textWithoutNameAndPasswordIsNoInvite() {
        assertNull(LobbyInviteCodec.parse("hello world"))
        // A name alone, or a password alone in a link, is not enough to make an invite.
        assertNull(LobbyInviteCodec.parse("Lobby name: name1234"))
        assertNull(LobbyInviteCodec.parse("https://join.example/lobby?password=pass1234"))
    }
}
