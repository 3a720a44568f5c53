package cn.telteren.xinli

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the tests and the start share: the stand-in update server, and waiting on the app's threads. */
object Host {

    fun startServer(folder: String): Process {
        val server = ProcessBuilder(
            "java", "-Djavax.net.ssl.keyStore=target/server.p12", "-Djavax.net.ssl.keyStorePassword=changeit",
            "stubs/UpdateServer.java", folder
        ).redirectErrorStream(true).start()
        check(server.inputStream.bufferedReader().readLine().orEmpty().startsWith("serving")) { "no update server" }
        return server
    }

    /** Runs what the app's threads post to the main thread until [get] gives a value, or [ms] pass. */
    fun <T> await(ms: Long = 10_000, get: () -> T?): T? {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    fun shownDialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
}
