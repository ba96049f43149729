package top.pmh13.mctier.ui

import top.pmh13.mctier.data.Player

/** 玩家 tab LazyColumn 的 key · 玩家 id. */
internal object PlayersTabPlayerKey : (Player) -> Any {
  override fun invoke(player: Player): Any {
    // Keys by id rather than name, so items keep their state across renames and reorders; ids must
    // be unique within the list.
    return player.id
  }
}
