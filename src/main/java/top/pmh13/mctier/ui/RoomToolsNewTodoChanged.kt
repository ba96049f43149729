package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

internal class RoomToolsNewTodoChanged(private val newTodo: MutableState<String>) : (String) -> Unit {
    /**
     * Stores the text as typed, without filtering or trimming.
     */
    override fun invoke(it: String) { newTodo.value = it }
}
