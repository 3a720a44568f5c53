package cn.telteren.xinli

import android.app.DownloadManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.provider.Settings
import android.view.View
import cn.telteren.xinli.Host.await
import cn.telteren.xinli.Host.message
import cn.telteren.xinli.Host.shownDialog
import cn.telteren.xinli.Host.title
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {

    companion object {
        /**
         * Relative to the working directory; the server gets this same path, so files written here
         * are what it serves.
         */
        private val SERVED = File("target/served")
        private lateinit var server: Process

        /**
         * One server process for every test in the class; Host.startServer fails the class if the
         * process does not announce itself.
         */
        @BeforeClass @JvmStatic fun startServer() {
            SERVED.mkdirs()
            server = Host.startServer(SERVED.path)
        }

        @AfterClass @JvmStatic fun stopServer() {
            server.destroy()
        }
    }

    /**
     * Empties the folder so no JSON or APK carries over between tests; listFiles() is non-null
     * because startServer created the folder.
     */
    @Before fun clearServed() {
        SERVED.listFiles()!!.forEach { it.delete() }
    }

    private fun serve(json: String) = File(SERVED, "update-xinli.json").writeText(json)

    /**
     * versionCode 3 is taken as newer than the installed build; extra is spliced in before the
     * closing brace, so it must begin with a comma.
     */
    private fun newer(extra: String = "", apk: String = "app.apk") =
        """{"versionCode":3,"versionName":"1.0.2","url":"https://updates.example/$apk"$extra}"""

    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun savedApk(activity: MainActivity) =
        File(activity.getExternalFilesDir(DIRECTORY_DOWNLOADS), "xinli-update.apk")

    @Test fun newerVersionShowsUpdateDialog() {
        serve(newer(""","sizeText":"12 MB","notes":["更快","更稳"]"""))
        start()
        val dialog = await { shownDialog() }!!
        assertEquals("发现新版本", dialog.title())
        // The message is versionName, two spaces, sizeText, a blank line, then each note on its
        // own line after a middle dot.
        assertEquals("版本 1.0.2  12 MB\n\n· 更快\n· 更稳", dialog.message())
        assertEquals("立即更新", dialog.getButton(BUTTON_POSITIVE).text)
        assertEquals("以后再说", dialog.getButton(BUTTON_NEGATIVE).text)
    }

    /**
     * Each case waits 2 seconds for a dialog that must not come: versionCode 2 is not newer, the
     * URL is plain http, and a deleted JSON gives a 404.
     */
    @Test fun noDialogWhenNotNewerNotHttpsMissingOrStoreInstalled() {
        serve("""{"versionCode":2,"versionName":"1.0.1","url":"https://updates.example/app.apk"}""")
        start()
        assertNull(await(2000) { shownDialog() })
        serve("""{"versionCode":3,"versionName":"1.0.2","url":"http://updates.example/app.apk"}""")
        start()
        assertNull(await(2000) { shownDialog() })
        File(SERVED, "update-xinli.json").delete()
        start()
        assertNull(await(2000) { shownDialog() })
        serve(newer())
        // Recording an app store package as installer also suppresses the dialog, even though a
        // newer version is served.
        @Suppress("DEPRECATION")
        RuntimeEnvironment.getApplication().packageManager
            .setInstallerPackageName("cn.telteren.xinli", "com.huawei.appmarket")
        start()
        assertNull(await(2000) { shownDialog() })
    }

    @Test fun forceUpdateCannotBeDeclined() {
        // forceUpdate hides the negative button and makes the dialog non-cancelable, and title
        // replaces the default heading.
        serve(newer(""","title":"重要更新","forceUpdate":true"""))
        start()
        val dialog = await { shownDialog() }!!
        assertEquals("重要更新", dialog.title())
        assertEquals(View.GONE, dialog.getButton(BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test fun updateNowSavesServedApkThenAsksForInstallPermission() {
        // The bytes cycle through 0 to 250, so a truncated or shifted copy fails the array
        // comparison.
        val apk = ByteArray(300_000) { (it % 251).toByte() }
        File(SERVED, "app.apk").writeBytes(apk)
        serve(newer())
        val activity = start().get()
        await { shownDialog() }!!.getButton(BUTTON_POSITIVE).performClick()
        val ask = await { shownDialog()?.takeIf { it.title() == "需要安装权限" } }!!
        assertArrayEquals(apk, savedApk(activity).readBytes())
        ask.getButton(BUTTON_POSITIVE).performClick()
        val settings = await { shadowOf(activity).nextStartedActivity }!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:cn.telteren.xinli", settings.dataString)
    }

    @Test fun closingDuringDownloadAsksNothingOnTheClosedScreen() {
        File(SERVED, "app.apk").writeBytes(ByteArray(300_000))
        serve(newer())
        val activity = start().get()
        await { shownDialog() }!!.getButton(BUTTON_POSITIVE).performClick()
        activity.finish()
        assertNull(await(3000) { shownDialog()?.takeIf { it.title() == "需要安装权限" } })
    }

    @Test fun missingApkGoesToSystemDownloadAndLeavesNoFile() {
        serve(newer(apk = "missing.apk"))
        val activity = start().get()
        await { shownDialog() }!!.getButton(BUTTON_POSITIVE).performClick()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // The result is ignored; if no request comes within the wait, getRequest(0) below fails
        // instead.
        await { downloads.requestCount.takeIf { it > 0 } }
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("https://updates.example/missing.apk", request.uri.toString())
        assertEquals("心溯心理 更新", request.title)
        assertFalse(savedApk(activity).exists())
    }

    /**
     * With SERVED empty, the update check gets a 404, so the first dialog is the permission
     * request from installApk.
     */
    @Test fun installContinuesOnceWhenResumedWithPermission() {
        val controller = start()
        val activity = controller.get()
        val apk = savedApk(activity).apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        UpdateChecker.installApk(activity, apk)
        assertEquals("需要安装权限", await { shownDialog() }!!.title())
        // Resuming without the permission neither installs nor drops the pending file, as the
        // later resume shows.
        controller.pause().resume()
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.dataString!!.startsWith("content://cn.telteren.xinli.fileprovider/"))
        // A third resume starts nothing, because the install cleared the pending file.
        controller.pause().resume()
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
