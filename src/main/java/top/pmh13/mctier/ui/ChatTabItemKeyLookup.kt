/*
 * Maps a list index to the key computed for the item there.
 */
package top.pmh13.mctier.ui

internal class ChatTabItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
