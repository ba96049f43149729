/*
 * Returns null for any item, so no content type is assigned.
 */
package top.pmh13.mctier.ui

internal object ChatTabNoContentType : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
