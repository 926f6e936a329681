/*
 * Runs the helper end to end on a game activity built by Robolectric, printing results rather than
 * asserting them. It schedules ids 1 to 3, schedules id 2 a second time, cancels id 3 and prints
 * which ids the helper still reports as scheduled. It then sends every pending alarm and prints
 * each posted notice. Finally it sends notice 1's content intent, relaunches the game with the
 * intent that started, and prints the startup bundle the helper reports.
 */
package com.torvatix.localnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.torvatix.MyVampireBoyfriend.MyVampireBoyfriend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The README's example. Robolectric is the device; this plays the engine's scripts, which call the
 * helper from the running game, and what the device does on its own: alarms come due, a notice is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationExample
{
	@Test
	public void run() throws Exception
	{
		// setup() runs onCreate, which records this instance as the one
		// MyVampireBoyfriend.getActivity() returns.
		MyVampireBoyfriend game = Robolectric.buildActivity(MyVampireBoyfriend.class).setup().get();
		NotificationHelper helper = new NotificationHelper();
		Bundle bundle = new Bundle();
		// Only keys with this prefix are shown by the tests to travel from the alarm into the
		// startup bundle, so "reward" should print after the tap.
		bundle.putString(NotificationHelper.kNotificationNoticeDataPrefix + "reward", "50 gems");
		helper.scheduleNotification(1, "Dusk", "Your date awaits", "Dusk has fallen", 60, bundle);
		helper.scheduleNotification(2, "Dawn", "Time to rest", "Dawn breaks", 120, null);
		// Id 2 is scheduled again with new texts; the tests expect the later call to replace the
		// earlier alarm rather than add a second one.
		helper.scheduleNotification(2, "Sunrise", "Hide from the sun", "The sun rises", 150, null);
		helper.scheduleNotification(3, "Noon", "Too bright", "Noon", 180, null);
		helper.cancelNotification(3);
		for (int id = 1; id <= 3; id++)
		{
			System.out.println("notice " + id + " scheduled: " + helper.isNotificationScheduled(id));
		}

		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		// getNextScheduledAlarm removes the alarm that peek only looks at, so this drains the
		// queue; idling the main looper delivers each broadcast before the next is sent.
		while (alarms.peekNextScheduledAlarm() != null)
		{
			alarms.getNextScheduledAlarm().operation.send();
			shadowOf(Looper.getMainLooper()).idle();
		}
		ShadowNotificationManager notices = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
		// Id 3 was cancelled and never posted, so getNotification(3) would give null and reading
		// tickerText would throw.
		for (int id = 1; id <= 2; id++)
		{
			Notification notice = notices.getNotification(id);
			System.out.println("posted " + id + ": " + notice.tickerText + " | " + shadowOf(notice).getContentTitle()
					+ " | " + shadowOf(notice).getContentText() + "; still scheduled: " + helper.isNotificationScheduled(id));
		}
		System.out.println("plain launch: from notification " + helper.isStartupFromNotification() + ", bundle " + helper.getStartupBundle());

		notices.getNotification(1).contentIntent.send();
		// StartupBundle is static and survives the first activity, so it is cleared to make the
		// next lines reflect only the launch from the tapped notice.
		NotificationHelper.StartupBundle = null;
		Robolectric.buildActivity(MyVampireBoyfriend.class, shadowOf(game.getApplication()).getNextStartedActivity()).setup();
		System.out.println("notice 1 tapped: from notification " + helper.isStartupFromNotification());
		Bundle startup = helper.getStartupBundle();
		for (String key : startup.keySet())
		{
			System.out.println("  " + key + " = " + startup.get(key));
		}
	}
}
