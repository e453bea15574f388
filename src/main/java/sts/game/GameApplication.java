/*
 * Fills the static fields of GameActivity, NotificationReceiver and BootReceiver from resources
 * and class literals when the process starts, since Application.onCreate runs before any activity
 * or receiver of the app is created.
 */
package sts.game;

import android.app.Application;

/**
 * Sets the static settings that the activity and the receivers read, from res/values, before any
 * of them runs.
 */
public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        GameActivity.ms_applicationName = getString(R.string.app_name);
        GameActivity.ms_applicationIcon = R.drawable.icon;
        GameActivity.ms_applicationLaunchClass = Game.class;
        GameActivity.ms_adColonyAppId = getString(R.string.adcolony_app_id);
        GameActivity.ms_adColonyZoneId = getString(R.string.adcolony_zone_id);
        GameActivity.ms_gcmSenderId = getString(R.string.gcm_sender_id);
        GameActivity.ms_mmediaGoalId = getString(R.string.mmedia_goal_id);
        // The NativeX id is read as an integer resource, unlike the other ids, which are strings.
        GameActivity.ms_nativeXAppId = getResources().getInteger(R.integer.nativex_app_id);

        // The receivers are given the game's own subclasses, and Game as the class that a
        // notification launches.
        NotificationReceiver.ms_notificationReceiverClass = GameNotificationReceiver.class;
        NotificationReceiver.ms_notificationLaunchClass = Game.class;
        NotificationReceiver.ms_notificationIcon = R.drawable.icon;
        NotificationReceiver.ms_notificationLayout = R.layout.notification;
        NotificationReceiver.ms_notificationLayoutContent = R.id.notification_text;
        NotificationReceiver.ms_notificationLayoutIcon = R.id.notification_icon;

        BootReceiver.ms_bootReceiverClass = GameBootReceiver.class;
    }
}
