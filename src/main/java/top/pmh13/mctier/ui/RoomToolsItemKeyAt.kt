/*
 * Turns an item key function into an index-based one through items[index]; an index outside the
 * list throws.
 */
package top.pmh13.mctier.ui

internal class RoomToolsItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
