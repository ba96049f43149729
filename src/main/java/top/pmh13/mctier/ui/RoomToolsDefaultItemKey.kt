/*
 * Function that maps any item, including null, to null.
 */
package top.pmh13.mctier.ui

internal object RoomToolsDefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
