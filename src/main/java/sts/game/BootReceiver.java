/*
 * On a broadcast, this loads the saved local notifications, re-arms an alarm for each of them and
 * saves the map back. The save keeps only the entries whose time is still ahead.
 */
package sts.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BootReceiver extends BroadcastReceiver {

	private static final String ms_packageName = "sts.game";
	public static Class ms_bootReceiverClass = null;


	@Override
	public void onReceive(final Context context, final Intent intent) {
		/*
		 * Reschedule all local notifications.
		 */
		LocalNotificationManager localNotificationManager =
				new LocalNotificationManager();
		localNotificationManager.load(context);
		localNotificationManager.rescheduleAll(context);
		localNotificationManager.save(context);
	}
}
