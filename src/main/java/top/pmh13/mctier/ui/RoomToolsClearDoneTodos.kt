package top.pmh13.mctier.ui

import top.pmh13.mctier.MctierRepository

private class RoomToolsClearDoneTodos(private val repository: MctierRepository) : () -> Unit {
    override fun invoke() = repository.clearDoneTodos()
}
