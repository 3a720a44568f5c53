/*
 * Checks Notifier directly against the Robolectric application and, through a started
 * MainActivity, checks that onCreate leaves the monitor channel registered with its label and low
 * importance.
 */
package cn.telteren.xinli

import android.Manifest
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifierTest {

    @Test fun canNotifyFollowsGrantAndNotificationsEnabled() {
        val app = RuntimeEnvironment.getApplication()
        // False at first because POST_NOTIFICATIONS is not granted yet, which assumes the test SDK
        // is 33 or higher, since below that the grant is not checked.
        assertFalse(Notifier.canNotify(app))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(Notifier.canNotify(app))
        // With the grant in place, turning notifications off alone makes the result false,
        // covering the other side of the &&.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertFalse(Notifier.canNotify(app))
    }

    @Test fun monitorChannelExistsOnceMainActivityStarted() {
        // setup() runs onCreate, which makes the channel; it also runs UpdateChecker.check, whose
        // outcome this test ignores.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val channel = activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("monitor")
        assertEquals(activity.getString(R.string.channel_monitor), channel.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
    }
}
