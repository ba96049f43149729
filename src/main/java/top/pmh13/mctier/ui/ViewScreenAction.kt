package top.pmh13.mctier.ui

import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.data.ScreenShareInfo

/**
 * 查看指定共享屏幕的Lambda函数
 * 调用主仓库的startViewingScreen方法开始接收指定屏幕共享
 */
internal fun viewScreen(repository: MctierRepository, myShare: ScreenShareInfo): () -> Unit = {
    // 直接调用仓库的开始查看屏幕方法，传入屏幕共享信息和null的回调
    repository.startViewingScreen(myShare, null)
}
