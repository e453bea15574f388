/*
 * Keeps a map of pending local notifications keyed by their CRC, and schedules or cancels each one
 * as an AlarmManager broadcast to NotificationReceiver. The map is stored in the
 * local_notifications SharedPreferences store. Callers load before using the map and save
 * afterwards, as BootReceiver does. Because save writes only entries whose time is still ahead,
 * past entries disappear at the next load.
 */
package sts.game;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;

public class LocalNotificationManager {
	
	private static final String ms_packageName = "sts.game";
	
	/**
	 * Mirror of the alarms set through this instance; load replaces its contents and save writes
	 * from it.
	 */
	private HashMap<Integer, LocalNotification> m_localNotificationMap =
			new HashMap<Integer, LocalNotification>();
	
	
	/**
	 * Stored form of one alarm; m_timestamp is in seconds, as scheduleLocalNotification expects.
	 */
	private static class LocalNotification {
		
		public int m_notificationKeyCrc;
		public String m_message;
		public long m_timestamp;
		
		public LocalNotification(int notificationKeyCrc, String message, long timestamp) {
			m_notificationKeyCrc = notificationKeyCrc;
			m_message = message;
			m_timestamp = timestamp;
		}
	}
	
	
	public void load(Context context) {
		if(m_localNotificationMap != null) {
			loadLocalNotificationsFromSharedPreferences(context, m_localNotificationMap);
		}
	}
	
	
	public void save(Context context) {
		if(m_localNotificationMap != null) {
			saveLocalNotificationsToSharedPreferences(context, m_localNotificationMap);
		}
	}
	
	
	public void scheduleLocalNotification(final Context context, final int notificationKeyCrc,
			final String message, final long timestamp) {
		
		Intent intent = new Intent(context, NotificationReceiver.ms_notificationReceiverClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("alarm_message", message);
		intent.putExtra("notification_key_crc", notificationKeyCrc);
		
		// The CRC is the PendingIntent request code, so scheduling the same CRC again cancels the
		// earlier alarm and replaces it, and the map entry is overwritten as well.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationKeyCrc, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		//timestamp is in seconds
		Calendar calendar = Calendar.getInstance();
		// Seconds become milliseconds: a timestamp of 90 fires at 90000 ms after the epoch.
		calendar.setTimeInMillis(1000L*timestamp);
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		
		//keep track of local notifications
		m_localNotificationMap.put(notificationKeyCrc,
				new LocalNotification(notificationKeyCrc, message, timestamp));
	}
	
	
	/**
	 * The CRC arrives as a long and is cast to int for the notification id, the request code and
	 * the map key, matching the int used when scheduling.
	 */
	public void cancelLocalNotification(final Context context, final long notificationKeyCrc) {
		
		NotificationManager notificationManager =
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel((int)notificationKeyCrc);
		
		Intent intent = new Intent(context, NotificationReceiver.ms_notificationReceiverClass);
		// An intent with the same target and request code matches the scheduled alarm for
		// cancelling, even without the extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)notificationKeyCrc, intent, 0);
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		
		m_localNotificationMap.remove((int)notificationKeyCrc);
	}
	
	
	public void rescheduleAll(final Context context) {
		// Putting an existing key back into the map inside this loop replaces a value without
		// changing the key set, so the iteration stays valid.
		for(final Integer key : m_localNotificationMap.keySet()) {
			
			final int notificationKeyCrc = m_localNotificationMap.get(key).m_notificationKeyCrc;
			final String message = m_localNotificationMap.get(key).m_message;
			final long timestamp = m_localNotificationMap.get(key).m_timestamp;
			
			//note m_localNotificationMap will get re-synced
			scheduleLocalNotification(context, notificationKeyCrc, message, timestamp);
		}
	}
	
	
	/**
	 * Clears the map first, then reads count entries stored under keys such as 0:message. Missing
	 * values default to 0 or an empty string, and entries that share a CRC collapse into one.
	 */
	private static void loadLocalNotificationsFromSharedPreferences(final Context context,
			final HashMap<Integer, LocalNotification> localNotificationMap) {
		
		//note there's no clean-up(but clear()) or schema update implemented;
		//if you change the way local notifications are stored; clean out the old!
		//data by adding a startup routine that clears/kills(completely destroys?)
		//the local_notification preference store
		
		localNotificationMap.clear();
		
		SharedPreferences sharedPreferences =
				context.getSharedPreferences("local_notifications", Context.MODE_PRIVATE);
		
		//count
		int count = sharedPreferences.getInt("count", 0);
		
		for(int i=0;i<count;i++) {
			
			String prefixString = Integer.toString(i);
			String notificationKeyCrcKey = prefixString + ":" + "notificationKeyCrc";
			String messageKey = prefixString + ":" + "message";
			String timestampKey = prefixString + ":" + "timestamp";
			
			//read
			int notificationKeyCrc = sharedPreferences.getInt(notificationKeyCrcKey, 0);
			String message = sharedPreferences.getString(messageKey, "");
			long timestamp = sharedPreferences.getLong(timestampKey, 0);
			
			localNotificationMap.put(notificationKeyCrc, new LocalNotification(notificationKeyCrc, message, timestamp));
		}
	}
	
	
	private static void saveLocalNotificationsToSharedPreferences(final Context context,
			final HashMap<Integer, LocalNotification> localNotificationMap) {

		SharedPreferences sharedPreferences =
				context.getSharedPreferences("local_notifications", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		//get current UTC timestamp in milliseconds
		long currentTimestampMilliseconds = System.currentTimeMillis();
		
		//get count
		int count = 0;
		// The first pass counts only future entries, so the stored count equals the number written
		// below.
		for(Integer key : localNotificationMap.keySet()) {
			
			long timestamp = localNotificationMap.get(key).m_timestamp;
			
			if(1000L*timestamp > currentTimestampMilliseconds) {
				count++;
			}
		}
		
		//clear
		editor.clear();
		
		//save count
		editor.putInt("count", count);
		
		// i advances only for written entries, which keeps the indices contiguous. With three
		// entries of which one is past, count is 2 and the keys use prefixes 0 and 1, which load
		// reads back.
		int i = 0;
		for(Integer key : localNotificationMap.keySet()) {
			
			String prefixString = Integer.toString(i);
			String notificationKeyCrcKey = prefixString + ":" + "notificationKeyCrc";
			String messageKey = prefixString + ":" + "message";
			String timestampKey = prefixString + ":" + "timestamp";
			
			int notificationKeyCrc = localNotificationMap.get(key).m_notificationKeyCrc;
			String message = localNotificationMap.get(key).m_message;
			long timestamp = localNotificationMap.get(key).m_timestamp;
			
			if(1000L*timestamp > currentTimestampMilliseconds) {
				
				Log.w(ms_packageName, "LocalNotificationManager::save notificationKeyCrc: " +
						notificationKeyCrc + " message: " + message + " timestamp: " + timestamp);
				
				//write
				editor.putInt(notificationKeyCrcKey, notificationKeyCrc);
				editor.putString(messageKey, message);
				editor.putLong(timestampKey, timestamp);
				
				i++;
			}
		}
		
		// commit writes synchronously, so the store is updated before the method returns.
		editor.commit();
	}
}
