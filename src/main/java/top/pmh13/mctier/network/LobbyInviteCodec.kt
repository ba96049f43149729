package top.pmh13.mctier.network

// SCAFFOLD: owned by the home helper, to be replaced.
data class LobbyInviteData(val name: String, val password: String, val serverNode: String?, val signalingServer: String?)

object LobbyInviteCodec {
    fun buildLink(data: LobbyInviteData): String = ""
    fun formatText(data: LobbyInviteData, english: Boolean): String = ""
    fun parse(text: String): LobbyInviteData? = null
}
