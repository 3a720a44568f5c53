package cn.telteren.xinli

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import cn.telteren.xinli.Host.message
import cn.telteren.xinli.Host.title
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start of the app here (not a test; `mvn test` leaves it out): MainActivity hosted by
 * Robolectric, against the stand-in update server serving the folder that -Dserved names.
 * It prints the update dialog that the app shows. `mvn test -Dtest=StartApp -Dserved=FOLDER`
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test fun start() {
        val server = Host.startServer(System.getProperty("served", "target/served"))
        try {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            val dialog = Host.await { Host.shownDialog() }
            println(dialog?.run {
                val buttons = listOf(BUTTON_POSITIVE, BUTTON_NEGATIVE).map { getButton(it) }
                    .filter { it.visibility == View.VISIBLE }.joinToString("  ") { "[${it.text}]" }
                "${title()}\n${message()}\n$buttons"
            } ?: "no newer version is offered")
        } finally {
            server.destroy()
        }
    }
}
