package top.pmh13.mctier.ui

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

/**
 * 请求屏幕捕获权限的Lambda函数
 * 先经过FeatureGate的屏幕共享须知提示，然后请求屏幕捕获权限
 */
internal fun requestCaptureScreen(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
): () -> Unit = {
    FeatureGate.run(context, "screen", L("屏幕共享须知", "Screen Sharing Notice")) {
        // 获取媒体投影管理器
        val mpm = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // 创建屏幕捕获Intent
        val intent = mpm.createScreenCaptureIntent()
        // 使用ActivityResultLauncher启动屏幕捕获权限请求
        launcher.launch(intent)
    }
}
