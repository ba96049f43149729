/*
 * Draws the header row of the lobby share list, with a bold bilingual title and a round refresh
 * button that asks the repository to reload shares.
 */
package top.pmh13.mctier.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import top.pmh13.mctier.MctierRepository

@Composable
internal fun LazyItemScope.sharesHeader(repository: MctierRepository) {
    Row(
        modifier = Modifier
            .padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all the width the button leaves, so the button sits at the
        // row's end.
        Text(
            L("大厅内的共享", "Shares in lobby"),
            color = textPrimary,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f)
        )
        // The handler is remembered per repository, so recomposition keeps the same lambda until
        // the repository instance changes.
        CircleIconButton(
            icon = Icons.Rounded.Refresh,
            contentDescription = L("刷新", "Refresh"),
            onClick = remember(repository) { { repository.refreshShares() } }
        )
    }
}
