package top.pmh13.mctier.ui

import top.pmh13.mctier.MctierRepository

internal class RoomToolsClearDoneTodos(private val repository: MctierRepository) : () -> Unit {
    override fun invoke() = repository.clearDoneTodos()
}
