package top.pmh13.mctier.ui

import androidx.compose.runtime.Composable
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState

// SCAFFOLD: owned by the files helper, to be replaced.
@Composable
internal fun SharesTab(state: MctierUiState, repository: MctierRepository) = Unit

internal fun formatSize(bytes: Long): String = "$bytes B"
