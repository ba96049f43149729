package top.pmh13.mctier.ui

import top.pmh13.mctier.MctierRepository

/**
 * 停止屏幕捕获的Lambda函数
 * 调用主仓库的stopScreenCapture方法停止屏幕共享
 */
internal fun onStopCaptureScreen(repository: MctierRepository): () -> Unit = {
    // 停止屏幕捕获
    repository.stopScreenCapture()
}
