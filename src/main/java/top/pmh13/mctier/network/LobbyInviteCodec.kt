package top.pmh13.mctier.network

import java.net.URLDecoder
import java.net.URLEncoder

/** A lobby as shared by invite link, QR code or copied text; null node/server means the receiver's defaults. */
data class LobbyInviteData(val name: String, val password: String, val serverNode: String?, val signalingServer: String?)

/** Invite link (`https://join.example/lobby?name=..&password=..&node=..&server=..`) and readable text, both parsed back by [parse]. */
object LobbyInviteCodec {
    /**
     * Also used, escaped, as the pattern that finds a link inside pasted text.
     */
    private const val LINK = "https://join.example/lobby?"
    private val keys = listOf("name", "password", "node", "server")
    private val zh = listOf("大厅名称", "大厅密码", "节点", "信令服务器")
    private val en = listOf("Lobby name", "Password", "Node", "Signaling server")

    private fun LobbyInviteData.fields() = listOf(name, password, serverNode, signalingServer)

    /**
     * Fields go in the order name, password, node, server, and blank ones are left out. Name "My
     * Room" gives "name=My+Room".
     */
    fun buildLink(data: LobbyInviteData): String = LINK + keys.zip(data.fields()).filter { !it.second.isNullOrBlank() }
        .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }

    fun formatText(data: LobbyInviteData, english: Boolean): String {
        val lines = (if (english) en else zh).zip(data.fields()).filter { !it.second.isNullOrBlank() }
            .map { (k, v) -> if (english) "$k: $v" else "$k：$v" }
        return (listOf(if (english) "MCTier lobby invite" else "MCTier 大厅邀请") + lines).joinToString("\n")
    }

    /** Reads a link anywhere in [text], else the labelled lines of either language; null without name and password. */
    fun parse(text: String): LobbyInviteData? = runCatching {
        // \S+ stops at the first whitespace, so a link inside a longer message still parses.
        val query = Regex(Regex.escape(LINK) + "(\\S+)").find(text)?.groupValues?.get(1)
        val v = if (query != null) {
            // A parameter without '=' reads as "". For a repeated key, the last one wins. A
            // malformed %-escape throws, and runCatching turns that into null.
            val map = query.split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            keys.map { map[it] }
        } else {
            // Each label matches in either language and any case, and only the first such line
            // counts.
            zh.zip(en).map { (z, e) ->
                Regex("^\\s*(?:$z|$e)\\s*[:：]\\s*(.+?)\\s*$", setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE)).find(text)?.groupValues?.get(1)
            }
        }
        // Name and password are required. A blank node or server becomes null, meaning the
        // receiver's defaults.
        val name = v[0]?.takeIf { it.isNotBlank() } ?: return null
        val password = v[1]?.takeIf { it.isNotBlank() } ?: return null
        LobbyInviteData(name, password, v[2]?.ifBlank { null }, v[3]?.ifBlank { null })
    }.getOrNull()
}
