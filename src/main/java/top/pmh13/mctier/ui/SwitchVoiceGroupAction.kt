/*
 * Moves the user into voice group g through the repository, then shows a short toast confirming
 * the switch.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.widget.Toast

import top.pmh13.mctier.MctierRepository

internal class SwitchVoiceGroupAction(
    private val repository: MctierRepository,
    private val g: Int,
    private val ctx: Context,
    private val label: String,
) : () -> Unit {

    override fun invoke() {
        repository.setMyVoiceGroup(g)
        // When g is 0 the message speaks of the public channel; any other value names the supplied
        // label instead.
        Toast.makeText(
            ctx,
            L(
                if (g == 0) "已切换到公共频道" else "已加入$label",
                if (g == 0) "Switched to public channel" else "Joined $label",
            ),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
