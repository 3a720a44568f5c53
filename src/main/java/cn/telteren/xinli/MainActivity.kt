/*
 * Keeps at most one APK awaiting the install permission, and only onResume hands it on, so the
 * retry needs a resume after setPendingInstallFile.
 */
package cn.telteren.xinli

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * 应用入口：启动时建好通知渠道并检查更新；安装权限被拒时记下待装的 APK，
 * 用户从系统设置返回（onResume）且已允许安装后，自动继续安装一次。
 */
class MainActivity : AppCompatActivity() {

    private var pendingInstallFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Notifier.createChannels(this)
        UpdateChecker.check(this)
    }

    override fun onResume() {
        super.onResume()
        val file = pendingInstallFile ?: return
        if (!packageManager.canRequestPackageInstalls()) return
        // Cleared before installApk so that a later resume does not start the same install again.
        pendingInstallFile = null
        UpdateChecker.installApk(this, file)
    }

    fun setPendingInstallFile(file: File) {
        pendingInstallFile = file
    }
}
