/*
 * After the C# calls, runs the service that was started, then prints every UnitySendMessage log
 * and every error logged under "Unity". It then lists each alarm with its id, remaining seconds
 * and message, moves the clock just past the latest one, and fires them all. Last it prints the
 * notifications that were posted. With no "sender" property set, the token request fails, so the
 * error line is what gets printed.
 */
package bass.churapps.co.jp.pushlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import bass.churapps.co.jp.pushlibrary.gcm.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the hosts: Android launches UnityBridge, then this does what the game's C# side would do
 * with the system properties sender ("123"), notifications ("id:seconds:message;...") and cancel
 * ("id,id"), and prints what comes back. Run it as the README shows; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        UnityBridge bridge = Robolectric.buildActivity(UnityBridge.class).setup().get();

        // Unity's C# side.
        bridge.receiveSenderID(System.getProperty("sender", ""));
        // An unset property splits to one empty string, which the next line skips;
        // "7:60:hello;8:5:hi" gives two entries.
        for (String notification : System.getProperty("notifications", "").split(";")) {
            if (notification.isEmpty()) continue;
            // The limit of 3 keeps colons in the message: "1:30:a:b" gives id 1, 30 s and message
            // "a:b". A field that is not a number throws NumberFormatException, which fails the
            // run.
            String[] field = notification.split(":", 3);
            // The parsed fields go in as id, message, then seconds, which is not their order in
            // the property.
            bridge.sendLocalNotification(Integer.parseInt(field[0].trim()), field[2], Integer.parseInt(field[1].trim()));
        }
        for (String id : System.getProperty("cancel", "").split(",")) {
            // Blank entries are skipped, so "" or "3, " cancel nothing or only id 3.
            if (!id.trim().isEmpty()) bridge.cancelLocalNotification(Integer.parseInt(id.trim()));
        }

        // Android runs the started service, on its own thread as IntentService does.
        Intent service = shadowOf(bridge).getNextStartedService();
        Robolectric.buildService(RegistrationIntentService.class, service).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("UnitySendMessage")) System.out.println("to Unity: " + item.msg);
            // The service's failed token request shows up here, logged at ERROR under "Unity".
            if (item.tag.equals("Unity") && item.type == Log.ERROR) System.out.println("logged: " + item.msg);
        }

        // Android moves the clock past the alarms and fires each one still scheduled.
        ShadowAlarmManager alarms = shadowOf(bridge.getSystemService(AlarmManager.class));
        // The alarms are copied first, so both loops below walk the same fixed list whatever
        // firing does to the manager's own list.
        List<ScheduledAlarm> scheduled = new ArrayList<>(alarms.getScheduledAlarms());
        // Starting from the current time keeps the clock advance below at least 1 ms.
        long last = System.currentTimeMillis();
        for (ScheduledAlarm alarm : scheduled) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Integer division truncates the remaining time, so 59999 ms prints as 59 s.
            System.out.println("alarm: id " + intent.getIntExtra("NOTIFICATION_ID", 0) + " in "
                    + (alarm.triggerAtTime - System.currentTimeMillis()) / 1000 + " s: " + intent.getStringExtra("MESSAGE"));
            last = Math.max(last, alarm.triggerAtTime);
        }
        // Moves the clock 1 ms past the latest trigger: now 1000 and last 61000 advance it by
        // 60001 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(last - System.currentTimeMillis() + 1));
        for (ScheduledAlarm alarm : scheduled) {
            alarms.fireAlarm(alarm);
        }
        // A single idle delivers every broadcast queued by the firings above.
        shadowOf(Looper.getMainLooper()).idle();
        for (StatusBarNotification posted : bridge.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("notification " + posted.getId() + ": title=" + n.extras.getString(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getString(Notification.EXTRA_TEXT) + " channel=" + n.getChannelId());
        }
    }
}
