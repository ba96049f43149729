package top.pmh13.mctier

import android.graphics.Color

private const val MCTIER_DOWNLOAD_WEBSITE = "https://download.example"

/**
 * Any string Color.parseColor rejects falls back to white, so malformed input never throws to the
 * caller.
 */
internal fun parseDanmakuColor(fgInputColor: String): Int = runCatching { Color.parseColor(fgInputColor) }.getOrDefault(Color.WHITE)
