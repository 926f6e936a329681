package com.torvatix.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.torvatix.MyVampireBoyfriend.MyVampireBoyfriend;

import java.util.Calendar;
import java.util.Set;

public class NotificationHelper
{
	private static final String TAG = "NotificationHelper";
	
	/**
	 * Launch extras, cached once they are read as non-null; while the cache is null, each reader
	 * tries the activity intent again.
	 */
	public static Bundle StartupBundle = null;

	public static final String kNotificationIntentAction = "com.torvatix.localnotification.ALARM_NOTIFICATION";
	public static final String kNotificationIdKey = "com.torvatix.localnotification.NOTIFICATION_ID";
	public static final String kNotificationTextKey = "com.torvatix.localnotification.NOTIFICATION_TEXT";
	public static final String kNotificationTitleKey = "com.torvatix.localnotification.NOTIFICATION_TITLE";
	public static final String kNotificationTickerKey = "com.torvatix.localnotification.NOTIFICATION_TICKER";
	public static final String kNotificationNoticeDataPrefix = "com.torvatix.localnotification.extras.";

	public void scheduleNotification(int notification_id, String title, String message, String ticker, int secondsInFuture, Bundle bundle)
	{
		Context context = MyVampireBoyfriend.getActivity();
		Intent intent = new Intent(context, NotificationAlarm.class);
		Uri uri = Uri.parse("notice://channel/" + String.valueOf(notification_id));
		intent.setAction(kNotificationIntentAction);
		intent.setDataAndType(uri, "alarm/notification");
		
		Log.v(TAG, "Creating new alarm in the future: " + secondsInFuture + " sec");
		
		intent.putExtra(kNotificationIdKey, notification_id);
		intent.putExtra(kNotificationTitleKey, title);
		intent.putExtra(kNotificationTextKey, message);
		intent.putExtra(kNotificationTickerKey, ticker);
		
		if (bundle != null)
		{
			Log.v(TAG, "Non-null bundle.....");
			Set<String> keyset = bundle.keySet();
			
			if (keyset != null)
			{
				Log.v(TAG, "Non-null keyset.....");
				
				Log.v(TAG, "Bundle Keys:");

				for (String k : keyset)
				{
					Log.v(TAG, "      " + k);
				}
			}
			// Merged after the four fixed keys, so a bundle entry with one of those keys overrides
			// the argument value.
			intent.putExtras(bundle);
		}
		else
		{
			Log.v(TAG, "Bundle is NULL, not doing anything with it.");
		}
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// For secondsInFuture 60 the trigger is the current wall-clock time plus one minute.
		calendar.add(Calendar.SECOND, secondsInFuture);

		// FLAG_UPDATE_CURRENT gives an existing PendingIntent for this id the new extras, so
		// rescheduling posts the new texts.
		PendingIntent pendintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP can wake the device; setting again with a matching PendingIntent replaces the
		// earlier alarm for this id.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendintent);
	}
	
	public boolean isNotificationScheduled(int notification_id)
	{
		Context context = MyVampireBoyfriend.getActivity();
		Intent intent = new Intent(context, NotificationAlarm.class);
		Uri uri = Uri.parse("notice://channel/" + String.valueOf(notification_id));
		intent.setAction(kNotificationIntentAction);
		intent.setDataAndType(uri, "alarm/notification");
		final PendingIntent pendintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		// True from scheduling until cancelNotification runs or the alarm fires, since
		// NotificationAlarm cancels the PendingIntent on receipt.
		return pendintent != null;
	}
	
	public void cancelNotification(int notification_id)
	{
		Context context = MyVampireBoyfriend.getActivity();
		Intent intent = new Intent(context, NotificationAlarm.class);
		intent.setAction(kNotificationIntentAction);
		Uri uri = Uri.parse("notice://channel/" + String.valueOf(notification_id));
		intent.setDataAndType(uri, "alarm/notification");
		
		Log.v(TAG, "Canceling notification ID: " + notification_id);
		
		// Flags 0 create a PendingIntent when none matches, so the result is never null and
		// cancelling an id that was never scheduled still goes through.
		final PendingIntent pendintent = PendingIntent.getBroadcast(context, 0, intent, 0);
		
		final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		am.cancel(pendintent);
		pendintent.cancel();
	}
	
	public Bundle getStartupBundle()
	{
		Bundle bundle = null;
		if (StartupBundle != null)
		{
			bundle = StartupBundle;
		}
		else
		{
			Activity activity = MyVampireBoyfriend.getActivity();
			Intent intent = activity.getIntent();
			if (intent != null)
			{
				Log.v(TAG, "Setting StartupBundle....");
				// Stays null when the launch intent had no extras, so a later call reads the
				// intent again.
				StartupBundle = intent.getExtras();
				if (StartupBundle == null)
				{
					Log.v(TAG, "   ...to null.");
				}
				else
				{
					bundle = StartupBundle;
				}
			}
		}
		return bundle;
	}
	
	public boolean isStartupFromNotification()
	{
		boolean fromNotification = false;
		if (StartupBundle != null)
		{
			// NotificationAlarm always adds this key to the tap intent, so its presence marks a
			// launch from a notification.
			fromNotification = StartupBundle.containsKey(kNotificationIdKey);
		}
		else
		{
			Activity activity = MyVampireBoyfriend.getActivity();
			Intent intent = activity.getIntent();
			if (intent != null)
			{
				Log.v(TAG, "Setting StartupBundle....");
				StartupBundle = intent.getExtras();
				if (StartupBundle == null)
				{
					Log.v(TAG, "   ...to null.");
				}
				else
				{
					fromNotification = StartupBundle.containsKey(kNotificationIdKey);
				}
			}
		}
		return fromNotification;
	}
}
