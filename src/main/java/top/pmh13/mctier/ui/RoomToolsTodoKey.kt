package top.pmh13.mctier.ui

import top.pmh13.mctier.data.TodoItem

/** List key for a todo row: its id. */
internal object RoomToolsTodoKey : (TodoItem) -> Any? {
    override fun invoke(it: TodoItem): Any? = it.id
}
