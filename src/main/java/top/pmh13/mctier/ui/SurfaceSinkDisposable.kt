package top.pmh13.mctier.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * 用于管理视频Surface Sink的资源释放
 * 在组件销毁时从视频轨道中移除视频渲染器
 * 
 * @property renderers 保存视频渲染器的单元素数组
 * @property track 视频轨道对象，可能为null
 * @property scope Composable函数的效果作用域
 */
internal class SurfaceSinkDisposable(
    private val renderers: Array<SurfaceViewRenderer?>,
    private val track: VideoTrack?,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    /**
     * 释放资源的回调函数
     * 从视频轨道中移除视频渲染器，清理资源
     */
    override fun dispose() {
        // 从单元素数组中获取视频渲染器
        val r = renderers[0]
        // 只有在视频渲染器和视频轨道都存在时才执行清理操作
        if (r != null && track != null) {
            // 使用runCatching安全地执行可能引发异常的操作
            runCatching {
                // 从视频轨道中移除视频渲染器
                track?.removeSink(r)
            }
        }
    }
}
