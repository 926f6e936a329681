/*
 * Checks the helper against Robolectric's shadow alarm and notification services, with a freshly
 * launched game before each test. Three private steps stand for the outside world: schedule is the
 * script call, fire is an alarm coming due and its broadcast being handled, and tap is the player
 * opening a posted notice, which relaunches the game. The static StartupBundle is shared across
 * launches and is cleared in launch, so each check sees only the most recent start.
 */
package com.torvatix.localnotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.openfeint.api.R;
import com.torvatix.MyVampireBoyfriend.MyVampireBoyfriend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest
{
	/**
	 * Extra key that schedule puts on every notice; its value is checked after firing and after a
	 * tap.
	 */
	private static final String MOOD = NotificationHelper.kNotificationNoticeDataPrefix + "mood";

	private final NotificationHelper helper = new NotificationHelper();
	private MyVampireBoyfriend activity;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notices;

	@Before
	public void startTheGame()
	{
		// A null intent gives a plain launch with no notice data, which the first assertions of
		// the startup tests depend on.
		activity = launch(null);
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		notices = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static MyVampireBoyfriend launch(Intent intent)
	{
		NotificationHelper.StartupBundle = null;
		return Robolectric.buildActivity(MyVampireBoyfriend.class, intent).setup().get();
	}

	/**
	 * Texts are derived from the title: "Dusk" gives text "Dusk text", ticker "Dusk!" and mood
	 * "mood of Dusk", the values the assertions look for.
	 */
	private void schedule(int id, String title, int seconds)
	{
		Bundle bundle = new Bundle();
		bundle.putString(MOOD, "mood of " + title);
		helper.scheduleNotification(id, title, title + " text", title + "!", seconds, bundle);
	}

	/** The next alarm comes due; its broadcast reaches the receiver that the manifest declares. */
	private void fire() throws Exception
	{
		// The shadow removes this alarm from its list, so each call fires a different one; idling
		// lets the broadcast be handled before the test looks for the notice.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The player taps a posted notice, and Android launches the game with the intent it started. */
	private Intent tap(int id) throws Exception
	{
		notices.getNotification(id).contentIntent.send();
		// The PendingIntent's send only records the start; this reads the intent it recorded,
		// which launch then hands to a new activity.
		Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		launch(intent);
		return intent;
	}

	@Test
	public void startingTheGameHandsTheHelperItsActivity()
	{
		assertSame(activity, MyVampireBoyfriend.getActivity());
	}

	@Test
	public void scheduleSetsAWakeUpAlarmWithTheExtras()
	{
		long now = System.currentTimeMillis();
		schedule(5, "Dusk", 90);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The time is read before scheduling, so 90 s should land near now + 90000 ms; the 1000 ms
		// delta absorbs the time the call itself takes.
		assertEquals(now + 90000, alarm.triggerAtTime, 1000);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(5, intent.getIntExtra(NotificationHelper.kNotificationIdKey, 0));
		assertEquals("Dusk", intent.getStringExtra(NotificationHelper.kNotificationTitleKey));
		assertEquals("Dusk text", intent.getStringExtra(NotificationHelper.kNotificationTextKey));
		assertEquals("Dusk!", intent.getStringExtra(NotificationHelper.kNotificationTickerKey));
		assertEquals("mood of Dusk", intent.getStringExtra(MOOD));

		// Empty texts and a null bundle must still produce a scheduled id.
		helper.scheduleNotification(6, "Dawn", "", "", 10, null);
		assertTrue(helper.isNotificationScheduled(6));
	}

	@Test
	public void onlyAScheduledIdIsScheduled()
	{
		schedule(5, "Dusk", 90);
		assertTrue(helper.isNotificationScheduled(5));
		assertFalse(helper.isNotificationScheduled(6));
	}

	@Test
	public void cancelRemovesTheAlarmAndAcceptsAnUnknownId()
	{
		schedule(5, "Dusk", 90);
		helper.cancelNotification(5);
		// Id 6 was never scheduled; cancelling it must neither throw nor disturb anything else.
		helper.cancelNotification(6);
		assertNull(alarms.peekNextScheduledAlarm());
		assertFalse(helper.isNotificationScheduled(5));
	}

	@Test
	public void firedAlarmPostsANoticeThatOpensTheGame() throws Exception
	{
		schedule(5, "Dusk", 90);
		fire();
		Notification notice = notices.getNotification(5);
		assertEquals("Dusk!", notice.tickerText.toString());
		assertEquals("Dusk", shadowOf(notice).getContentTitle().toString());
		assertEquals("Dusk text", shadowOf(notice).getContentText().toString());
		assertEquals(R.drawable.app_icon, notice.icon);
		// Once the alarm has fired, the id no longer counts as scheduled.
		assertFalse(helper.isNotificationScheduled(5));
		Intent intent = tap(5);
		assertEquals(MyVampireBoyfriend.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void missingExtrasFallBackToEmptyTextAndIdZero()
	{
		// A device's alarm always carries its count, so the extras are never null.
		activity.sendBroadcast(new Intent(activity, NotificationAlarm.class).putExtra(Intent.EXTRA_ALARM_COUNT, 1));
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast carries no id or texts, so the notice is expected under id 0.
		Notification notice = notices.getNotification(0);
		assertEquals("", notice.tickerText.toString());
		assertEquals("", shadowOf(notice).getContentTitle().toString());
		assertEquals("", shadowOf(notice).getContentText().toString());
	}

	@Test
	public void rescheduledIdPostsTheNewTexts() throws Exception
	{
		schedule(5, "Dusk", 30);
		// Same id with a later time; after one fire, the assertion below that no alarm remains
		// shows the second call replaced the first.
		schedule(5, "Dusk again", 60);
		fire();
		assertEquals("Dusk again!", notices.getNotification(5).tickerText.toString());
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void startupIsFromANoticeOnlyAfterATap() throws Exception
	{
		assertFalse(helper.isStartupFromNotification());
		schedule(5, "Dusk", 90);
		fire();
		tap(5);
		assertTrue(helper.isStartupFromNotification());
	}

	@Test
	public void startupBundleHoldsTheTappedNoticeExtras() throws Exception
	{
		assertNull(helper.getStartupBundle());
		schedule(5, "Dusk", 90);
		fire();
		tap(5);
		Bundle bundle = helper.getStartupBundle();
		assertEquals(5, bundle.getInt(NotificationHelper.kNotificationIdKey));
		assertEquals("Dusk text", bundle.getString(NotificationHelper.kNotificationTextKey));
		assertEquals("mood of Dusk", bundle.getString(MOOD));
	}

	@Test
	public void eachTapOpensTheGameWithItsOwnNotice() throws Exception
	{
		// Ids are scheduled in descending order and tapped in the order they fire, and each
		// relaunch clears StartupBundle, so every id and mood read afterwards must come from that
		// notice's own intent.
		schedule(42, "Dusk", 30);
		schedule(41, "Dawn", 60);
		fire();
		fire();
		tap(42);
		assertEquals(42, helper.getStartupBundle().getInt(NotificationHelper.kNotificationIdKey));
		assertEquals("mood of Dusk", helper.getStartupBundle().getString(MOOD));
		tap(41);
		assertEquals(41, helper.getStartupBundle().getInt(NotificationHelper.kNotificationIdKey));
		assertEquals("mood of Dawn", helper.getStartupBundle().getString(MOOD));
	}
}
