/*
 * Wraps the repository's public-lobby fetch as a no-argument callback.
 */
package top.pmh13.mctier.ui

import top.pmh13.mctier.MctierRepository

internal class FetchPublicLobbiesAction(
    private val repository: MctierRepository,
) : () -> Unit {
    override fun invoke() {
        repository.fetchPublicLobbies()
    }
}
