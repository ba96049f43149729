package top.pmh13.mctier.ui

import android.os.Handler
import android.os.Looper

import org.webrtc.RendererCommon

/**
 * 渲染器事件监听器类，实现RendererCommon.RendererEvents接口
 * 用于处理视频渲染相关的事件通知
 * 
 * @property onFirstFrame 第一帧渲染完成时的回调函数
 * @property onFrameSize 视频帧尺寸变化时的回调函数，参数为(宽度, 高度)
 */
internal class RendererEventsListener(
    private val onFirstFrame: () -> Unit,
    private val onFrameSize: (Int, Int) -> Unit,
) : RendererCommon.RendererEvents {
    /**
     * 当视频的第一帧渲染完成时调用
     * 在主线程中执行回调
     */
    override fun onFirstFrameRendered() {
        // 在主线程中执行回调
        Handler(Looper.getMainLooper()).post { onFirstFrame() }
    }

    /**
     * 当视频帧分辨率或旋转角度发生变化时调用
     * 根据旋转角度调整宽高并执行对应回调
     * 
     * @param width 视频帧的原始宽度
     * @param height 视频帧的原始高度
     * @param rotation 视频帧的旋转角度
     */
    override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) {
        // 在主线程中处理分辨率变化事件
        Handler(Looper.getMainLooper()).post {
            // 根据旋转角度处理宽高顺序
            if (rotation % 180 == 0) {
                // 旋转角度为180的倍数，宽高保持原顺序
                onFrameSize(width, height)
            } else {
                // 其他旋转角度，宽高需要交换
                onFrameSize(height, width)
            }
        }
    }
}
