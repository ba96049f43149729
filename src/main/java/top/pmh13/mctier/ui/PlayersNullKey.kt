/*
 * A key function that returns null for every item it receives.
 */
package top.pmh13.mctier.ui

internal object PlayersNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
