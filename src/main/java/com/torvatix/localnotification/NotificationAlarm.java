/*
 * Posts a status-bar notification when a scheduled alarm broadcast arrives. onReceive reads the
 * id, text, title and ticker extras, falling back to 0 and empty strings when they are absent. It
 * builds a notification whose tap opens the MyVampireBoyfriend activity carrying every extra from
 * the alarm. It then looks up the broadcast PendingIntent matching the received intent and, if one
 * still exists, cancels it so the alarm no longer counts as scheduled.
 */
package com.torvatix.localnotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.openfeint.api.R;
import com.torvatix.MyVampireBoyfriend.MyVampireBoyfriend;

public class NotificationAlarm extends BroadcastReceiver
{
    public static final String TAG = "NotificationAlarm";
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	// Taken once so the notification shows the moment the alarm fired.
    	final long when = System.currentTimeMillis();
    	
    	String noticeText = "";
    	String noticeTitle = "";
    	String noticeTicker = "";
    	int notification_id = 0;
    	
    	if (intent.hasExtra(NotificationHelper.kNotificationIdKey))
    	{
    		notification_id = intent.getIntExtra(NotificationHelper.kNotificationIdKey, 0);
    	}
    	if (intent.hasExtra(NotificationHelper.kNotificationTextKey))
    	{
    		noticeText = intent.getStringExtra(NotificationHelper.kNotificationTextKey);
    	}
    	if (intent.hasExtra(NotificationHelper.kNotificationTitleKey))
    	{
    		noticeTitle = intent.getStringExtra(NotificationHelper.kNotificationTitleKey);
    	}
    	if (intent.hasExtra(NotificationHelper.kNotificationTickerKey))
    	{
    		noticeTicker = intent.getStringExtra(NotificationHelper.kNotificationTickerKey);
    	}

    	Log.v(TAG, "Triggered Alarm (\"" + noticeTitle + "\", \"" + noticeTicker + "\")");
    	
    	Intent notificationIntent = new Intent(context, MyVampireBoyfriend.class);
    	
    	// We pass the caller our initialization bundle, if it exists
    	notificationIntent.putExtras(intent.getExtras());
    	// Written again so the key is present even when the alarm carried no id, in which case the
    	// value is 0; launch code checks for this key to detect a start from a notification.
    	notificationIntent.putExtra(NotificationHelper.kNotificationIdKey, notification_id);
    	
    	// Each notification id has its own activity PendingIntent, so a tap opens the game with
    	// that notification's extras.
    	final PendingIntent contentIntent = PendingIntent.getActivity(context, notification_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	Notification notification = new Notification(R.drawable.app_icon, noticeTicker, when);

    	notification.setLatestEventInfo(context, noticeTitle, noticeText, contentIntent);
    	
    	final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Posting under notification_id means a later alarm with the same id replaces the earlier
    	// notification instead of adding a second one.
    	notificationManager.notify(notification_id, notification);
    	
    	// Now we remove this alarm intent if it's still active.
    	final PendingIntent pendintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
    	if (pendintent != null)
    	{
    		final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    		am.cancel(pendintent);
    		pendintent.cancel();
    	}
    }
}
