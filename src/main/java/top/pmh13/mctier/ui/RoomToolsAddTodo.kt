package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState
import top.pmh13.mctier.MctierRepository

internal class RoomToolsAddTodo(
    private val repository: MctierRepository,
    private val newTodo: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        repository.addTodo(newTodo.value)
        // Cleared only after addTodo has read the value.
        newTodo.value = ""
    }
}
