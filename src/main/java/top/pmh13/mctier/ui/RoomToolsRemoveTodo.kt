package top.pmh13.mctier.ui

import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.data.TodoItem

internal class RoomToolsRemoveTodo(
    private val repository: MctierRepository,
    private val todo: TodoItem,
) : () -> Unit {
    override fun invoke() = repository.removeTodo(todo.id)
}
