/*
 * Robolectric tests that drive UnityBridge the way the game's C# side does. Registration is
 * checked through the service it starts and the token that reaches Unity. Local notifications are
 * checked as wakeup alarms that, once fired, post a notification on the "updates" channel. Each
 * test gets a fresh activity from launch(). Alarms and services run only when a test fires or
 * starts them by hand, and messages to Unity are observed through the "UnitySendMessage" log tag
 * that the UnityPlayer stub writes.
 */
package bass.churapps.co.jp.pushlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import bass.churapps.co.jp.pushlibrary.gcm.RegistrationIntentService;

import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    private UnityBridge bridge;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so everything UnityBridge
        // does on creation has happened before any test runs.
        bridge = Robolectric.buildActivity(UnityBridge.class).setup().get();
        alarms = shadowOf((AlarmManager) bridge.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) bridge.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * fireAlarm sends the alarm's PendingIntent, and idling the main looper lets the queued
     * broadcast reach ReceiveLocalNotification before the test asserts.
     */
    private void fire(ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runService(Intent intent) {
        // Flags 0 and start id 1 make a single start, which IntentService queues to its worker
        // looper.
        Robolectric.buildService(RegistrationIntentService.class, intent).create().startCommand(0, 1);
        // IntentService handles the intent on its own thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void launchMakesBridgeTheCurrentActivity() {
        // Both the bridge's own accessor and the player's static field must point at the launched
        // activity.
        assertSame(bridge, UnityBridge.getCurrentActivity());
        assertSame(bridge, UnityPlayer.currentActivity);
    }

    @Test
    public void receiveSenderIdCreatesChannelAndHandsTokenToUnity() throws IOException {
        bridge.receiveSenderID("123456789");

        NotificationChannel channel = notifications.getNotificationChannel("updates");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // Starting the service is only recorded here; it runs when runService is called.
        Intent started = shadowOf(bridge).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("123456789", started.getStringExtra("SENDER_ID"));

        runService(started);
        // A second request for the same sender returns the stored token, so it must equal the one
        // sent to Unity.
        String token = InstanceID.getInstance(bridge).getToken("123456789", "GCM");
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("UnitySendMessage");
        // Exactly one message is expected, so a duplicate send would fail the test.
        assertEquals(1, sent.size());
        assertEquals("UnityBridge.OnReceiveToken(" + token + ")", sent.get(0).msg);
    }

    @Test
    public void emptySenderIdHandsUnityNothing() {
        // getToken throws for an empty sender, and the service catches the exception, so no
        // UnitySendMessage log may appear.
        bridge.receiveSenderID("");
        runService(shadowOf(bridge).getNextStartedService());
        assertTrue(ShadowLog.getLogsForTag("UnitySendMessage").isEmpty());
    }

    @Test
    public void sendLocalNotificationSchedulesWakeupAlarm() {
        // Bracketing the call with two clock readings allows for time passing during it: a delay
        // of 60 s must give a trigger between before + 60000 ms and after + 60000 ms.
        long before = System.currentTimeMillis();
        bridge.sendLocalNotification(7, "hello", 60);
        long after = System.currentTimeMillis();

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= after + 60000);
        // The alarm's PendingIntent keeps the broadcast intent, which carries the message and the
        // id.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReceiveLocalNotification.class.getName(), intent.getComponent().getClassName());
        assertEquals("hello", intent.getStringExtra("MESSAGE"));
        assertEquals(7, intent.getIntExtra("NOTIFICATION_ID", -1));
    }

    @Test
    public void firedAlarmPostsNotification() {
        bridge.sendLocalNotification(7, "hello", 60);
        // Peeking takes the alarm without removing it from the list.
        fire(alarms.peekNextScheduledAlarm());

        Notification posted = shadowOf(notifications).getNotification(7);
        // The title is the app name and the text is the scheduled message.
        assertEquals(bridge.getString(R.string.app_name), posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("updates", posted.getChannelId());
        assertEquals(R.drawable.notification_material_icon, posted.getSmallIcon().getResId());
        assertNotNull(posted.getLargeIcon());
        // Tapping the notification must open UnityBridge.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(UnityBridge.class.getName(), tap.getComponent().getClassName());

        // A second notification still shown leaves the first one's tap working.
        bridge.sendLocalNotification(8, "again", 60);
        fire(alarms.peekNextScheduledAlarm());
        assertNotNull(shadowOf(notifications).getNotification(8));
        assertFalse(shadowOf(posted.contentIntent).isCanceled());
    }

    @Test
    public void cancelLocalNotificationDropsOnlyThatAlarm() {
        bridge.sendLocalNotification(1, "first", 60);
        bridge.sendLocalNotification(2, "second", 60);
        // Cancelling happens before anything fires, so only the alarm for id 2 may remain to post.
        bridge.cancelLocalNotification(1);

        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            fire(alarm);
        }
        assertNull(shadowOf(notifications).getNotification(1));
        assertNotNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void schedulingRules() {
        // The same id again leaves one alarm, carrying the new message.
        bridge.sendLocalNotification(3, "old", 60);
        // Rescheduling id 3 with a new delay and message must replace the old alarm, not add a
        // second one.
        bridge.sendLocalNotification(3, "new", 120);
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals("new", shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra("MESSAGE"));

        // An intent without NOTIFICATION_ID posts under id 0.
        new ReceiveLocalNotification().onReceive(bridge,
                new Intent(bridge, ReceiveLocalNotification.class).putExtra("MESSAGE", "no id"));
        // The missing extra falls back to 0, so the notification is posted as id 0.
        assertEquals("no id", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
